// Stand-in for the IronSource SDK's AdInfo: the loaded ad's auction id, network and revenue;
// toString gives them as a JSON object.
package com.ironsource.mediationsdk.adunit.adapter.utility;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo {
    private final String auctionId;
    private final String adNetwork;
    private final double revenue;

    public AdInfo(String auctionId, String adNetwork, double revenue) {
        this.auctionId = auctionId;
        this.adNetwork = adNetwork;
        this.revenue = revenue;
    }

    public String getAuctionId() {
        return auctionId;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public double getRevenue() {
        return revenue;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("auctionId", auctionId);
            json.put("adNetwork", adNetwork);
            json.put("revenue", revenue);
        } catch (JSONException e) {
            // put only throws for NaN or infinite numbers
        }
        return json.toString();
    }
}
