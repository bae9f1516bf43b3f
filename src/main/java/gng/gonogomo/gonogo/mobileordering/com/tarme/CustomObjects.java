/*
 * Groups small holders built from server data. Offers, cards and locations are fixed at
 * construction, while the token pair and the CloverEcomm value can be replaced later.
 */
package gng.gonogomo.gonogo.mobileordering.com.tarme;

public class CustomObjects {

    public static class UserOffer {

        private final boolean valid;

        public UserOffer(boolean valid) {
            this.valid = valid;
        }

        public boolean isValid() {
            return valid;
        }
    }

    public static class CreditCard {

        private final String methodID;

        public CreditCard(String methodID) {
            this.methodID = methodID;
        }

        public String getMethodID() {
            return methodID;
        }
    }

    public static class Location {

        private final String ntwkid;

        public Location(String ntwkid) {
            this.ntwkid = ntwkid;
        }

        public String getNtwkid() {
            return ntwkid;
        }
    }

    public static class JwtToken {

        /**
         * Both strings start empty rather than null, so buildHeaders sends "Bearer " with nothing
         * after it until a token is set.
         */
        private String token = "";
        private String refreshToken = "";

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public void setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
        }
    }

    public static class CloverEcomm {

        private String pakms;

        public void setPakms(String pakms) {
            this.pakms = pakms;
        }
    }
}
