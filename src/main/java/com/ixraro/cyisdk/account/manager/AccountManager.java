package com.ixraro.cyisdk.account.manager;

/**
 * The signed-in account. Sign-in lives outside this part and fills isdk_accountInfo; until then
 * the CY id is "".
 */
public class AccountManager {
    public static AccountInfo isdk_accountInfo = new AccountInfo();

    public static class AccountInfo {
        private String cyId = "";

        public String getCyId() {
            return cyId;
        }

        public void setCyId(String cyId) {
            this.cyId = cyId;
        }
    }
}
