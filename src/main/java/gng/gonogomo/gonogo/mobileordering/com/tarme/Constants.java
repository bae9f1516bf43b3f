/*
 * Holds a single shared constant, partnerID, fixed at 7.
 */
package gng.gonogomo.gonogo.mobileordering.com.tarme;

public class Constants {

    public static final Integer partnerID = 7;
}
