/*
 * Builds random strings and turns lists of maps, such as those from Helpers.breakJsonArray, into
 * card and offer objects.
 */
package gng.gonogomo.gonogo.mobileordering.com.tarme;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

public class CreateObjects {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * Each character is drawn on its own from the 62 letters and digits by SecureRandom, so a
     * length of 8 makes 8 draws; a length of zero or less returns an empty string.
     */
    public static String createRandomStr(int length) {

        StringBuilder str = new StringBuilder();
        for(int i = 0; i < length; i++) {
            str.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return str.toString();
    }

    public static ArrayList<CustomObjects.CreditCard> createCreditCards(ArrayList<Object> cards) {

        ArrayList<CustomObjects.CreditCard> creditCards = new ArrayList<>();
        for(Object card : cards) {
            // Each element must be a HashMap or the cast throws; a missing methodID becomes the
            // text "null" through String.valueOf.
            creditCards.add(new CustomObjects.CreditCard(String.valueOf(((HashMap<?, ?>) card).get("methodID"))));
        }
        return creditCards;
    }

    public static ArrayList<CustomObjects.UserOffer> createUserOffers(ArrayList<Object> offers) {

        ArrayList<CustomObjects.UserOffer> userOffers = new ArrayList<>();
        for(Object offer : offers) {
            // Only a Boolean true counts as valid, so a missing key, a null or the string "true"
            // all give an invalid offer.
            userOffers.add(new CustomObjects.UserOffer(Boolean.TRUE.equals(((HashMap<?, ?>) offer).get("isValid"))));
        }
        return userOffers;
    }
}
