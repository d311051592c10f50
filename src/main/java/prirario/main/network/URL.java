/*
 * Holds the backend endpoint addresses as static strings. Each endpoint is common_url_slim plus a
 * path, joined once when the class is first loaded. All endpoints therefore share one base, and
 * later changes to common_url_slim do not reach them. The fields are public and not final, so
 * callers read them directly; for example, Wallet sends GETs to wallet and transaction_detail.
 */
package prirario.main.network;

public class URL {

    static String common_url = "http://legacy-api.example/jionew/api/";

    static String common_url_test_new = "http://203.0.113.10/api/";


    static String common_url_test = "http://192.168.1.114/date/index.php/api/";

    // The setting api.url points runs and tests at another backend; the default is this address.
    static String common_url_slim = System.getProperty("api.url", "https://203.0.113.10/api/v1/");


    /**
     * Account endpoints: registration, email pin check, login, pin creation and checks, and
     * recovery or change of password and pin.
     */
    public static String register = common_url_slim + "user/register";

    public static String register_verifypin = common_url_slim + "user/email_verify_pin";
    public static String login = common_url_slim + "user/login";
    public static String create_mpin = common_url_slim + "user/create_pin";
    public static String user_mpin = common_url_slim + "user/verify_pin";
    public static String forgot_password = common_url_slim + "user/forgot_password";

    public static String change_mpin = common_url_slim + "user/change_user_pin";
    public static String change_password = common_url_slim + "user/change_password";
    public static String forgot_pin = common_url_slim + "user/forgot_user_pin";


    /**
     * Listing and interaction endpoints for other users: play list, likes, waves, crushes,
     * favourites, matches and member lists.
     */
    public static String encounter_list = common_url_slim + "list/play_winger";
    public static String like_dislike = common_url_slim + "user/like";
    public static String like_Unlike = common_url_slim + "user/unlike";

    public static String like_you_list = common_url_slim + "list/like_you_list";
    public static String like_list = common_url_slim + "list/like_list";
    public static String edit_profile = common_url_slim + "user/update";
    public static String wave_in = common_url_slim + "list/wave/in";
    public static String wave_out = common_url_slim + "list/wave/out";

    public static String crush_in = common_url_slim + "list/crush/in";
    public static String send_crush = common_url_slim + "user/crush";

    public static String favourite_list = common_url_slim + "list/favourite";
    public static String user_gallery = common_url_slim + "user/image/list";
    public static String my_match = common_url_slim + "list/my_match";

    public static String new_member = common_url_slim + "list/new_users";
    public static String top_member = common_url_slim + "list/top_member";

    /**
     * These end in an open query parameter, so callers append the value and any further
     * parameters; appending "18" makes the request carry min_age=18.
     */
    public static String nearby_search = common_url_slim + "list/search?min_age=";
    public static String near_by = common_url_slim + "list/near_by?latitude=";

    /**
     * Session, support, settings, blocking, favourite and wave endpoints.
     */
    public static String logout = common_url_slim + "user/logout";
    public static String support = common_url_slim + "user/support";
    public static String settings = common_url_slim + "user/settings";
    public static String block_user = common_url_slim + "user/block";
    public static String unblock_user = common_url_slim + "user/block/remove";
    public static String send_favourite = common_url_slim + "user/favourite";
    public static String admin_waves = common_url_slim + "list/admin/waves";
    public static String send_waves = common_url_slim + "user/wave";

    public static String add_gallery_image = common_url_slim + "user/image/add";
    /**
     * Ends in "user_id=", so the caller appends the target user's id.
     */
    public static String subuser_detail = common_url_slim + "user/details?user_id=";
    public static String block_list = common_url_slim + "list/block";

    /**
     * Endpoints for membership plans, payment, promo codes, transaction details and the wallet
     * balance.
     */
    public static String memmbership_list = common_url_slim + "list/memmbership";

    public static String payment_success = common_url_slim + "user/payment";
    public static String url_promolist= common_url_slim + "list/promolist";
    public static String check_promo= common_url_slim + "user/promocode_check";
    public static String transaction_detail= common_url_slim + "user/transaction/details";
    public static String wallet= common_url_slim + "user/wallet";

    /**
     * Chat and notification endpoints. The two chat message entries expect a user id appended to
     * their query string.
     */
    public static String chat_history_list = common_url_slim + "list/chat_history";
    public static String chat_history_message = common_url_slim + "user/chat_history_message?user_id=";
    public static String notification_list = common_url_slim + "list/notification";
    public static String notification_read = common_url_slim + "user/notification/read";
    public static String chat_history_message_read = common_url_slim + "user/chat_history_message_read?user_id=";
    public static String check_email = common_url_slim + "user/check_email";
    public static String set_online= common_url_slim + "user/set_online";
    public static String update_gender= common_url_slim + "user/update_gender";
    public static String update_profile_pic= common_url_slim + "user/update_profile";




    String live_url_latest = "http://203.0.113.10/api/register/";

}
