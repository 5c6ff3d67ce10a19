/*
 * Holds application-wide settings as public static fields: server endpoints, identifiers, storage
 * names, colours and an id format pattern. Only MIN_REQ_MEMORY and ID_PATTERN are final, so any
 * code can reassign the rest at run time and later reads see the new value.
 */
package net.torrevex.partner.ap;

/**
 * This class is for holding the configuration constants of the application
 *
 */
public class AppConfiguration {

    public static String UPLOADDOWNLOADAPI =
            "http://203.0.113.40";




    public static String PRODUCT_ID = "3";

    // AMQP server ip
    public static String AMQPMSGAPI =

            "203.0.113.10";
    public static String AMQPREQAPI =

            "203.0.113.10";
    public static String AMQPRESPAPI =

            "203.0.113.10";
    public static String AMQP_RESP_URL = "http://203.0.113.10:15672/";

    public static String MESSAGES_STATATICS_URL = "http://203.0.113.20/getMessageStats.php";

    public static String STHITHIAPI = "http://203.0.113.30";


    public static String STHITHI_URL = "http://203.0.113.30/sthithi/version";


    public static String PAYMENT_URL = "http://www.vendor.example/pricing/";




    public static String VERSION_URL =

            "http://203.0.113.20/version.php";


    public static String WELCOME_MESSAGE_ID = "AP.MESSENGER";

    public static int DEFAULTPORT = 80;
    public static boolean GROUP_TYPE6 = true;
    public static int ACTIONMODE_SELECTIONCOLOR = 0x99D0C0B2;
    public static int ATTCHMENT_COLOR = 0xFF0000FF;

    public static String PARTNERID = "1";

    public static final long MIN_REQ_MEMORY = 20;

    // Constants
    public static String FOLDER_NAME = "ApMsg";
    public static String PROFILEPICS = "ProfilePics";
    public static String DATABASE_NAME = "ApMsg";

    /**
     * Accepts letters and digits with at most one '.' or '_', which needs a letter or digit on
     * each side, so an id is at least two characters: "ab", "a.b" and "a_1" match, while "a",
     * ".ab", "a." and "a.b.c" do not.
     */
    public static final String ID_PATTERN = "^([A-Z]|[a-z]|[0-9])+(\\.|_)?([A-Z]|[a-z]|[0-9])+$";

}
