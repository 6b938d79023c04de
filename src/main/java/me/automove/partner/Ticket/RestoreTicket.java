/*
 * Stores a partner's session values as key-value preferences through SessionManager and reads them
 * back into public fields. saveDefault writes a status of "1" plus nine values under keys that
 * match the field names, and recoverDefault loads those nine keys into the fields but not status.
 * The context field must be assigned before getToken, getUserid or saveDefault are called, while
 * recoverDefault uses the context passed to it.
 */
package me.automove.partner.Ticket;

import android.content.Context;

import me.automove.partner.SessionManager;

public class RestoreTicket {
    /**
     * Read by getToken, getUserid and saveDefault; recoverDefault ignores it and uses its
     * parameter.
     */
    public Context context;
    SessionManager sessionManager = new SessionManager();
    public String name_partner,userid;
    public String mobile_partner;
    public String license_partner,pp_token_partner,pp_account_id_partner,pp_pct_partner;
    public String service_partner;
    /**
     * Filled only by recoverDefault; getToken reads storage on each call instead of this field.
     */
    public String token;


    public String getToken(){
        return sessionManager.getPreferences(context,"token");
    }
    public String getUserid(){
        return sessionManager.getPreferences(context,"userid");
    }

    public void saveDefault( String get_token, String get_userid, String get_name_partner, String get_mobile_partner, String get_license_partner,String get_pp_token_partner, String get_pp_account_id_partner, String get_pp_pct_partner, String get_service_partner){
        // Marks a stored session; recoverDefault never reads this key back.
        sessionManager.setPreferences(context,"status","1");
        sessionManager.setPreferences(context,"token",get_token);
        sessionManager.setPreferences(context,"userid",get_userid);
        sessionManager.setPreferences(context,"name_partner",get_name_partner);
        sessionManager.setPreferences(context,"mobile_partner",get_mobile_partner);
        sessionManager.setPreferences(context,"license_partner",get_license_partner);
        sessionManager.setPreferences(context,"pp_token_partner",get_pp_token_partner);
        sessionManager.setPreferences(context,"pp_account_id_partner",get_pp_account_id_partner);
        sessionManager.setPreferences(context,"pp_pct_partner",get_pp_pct_partner);
        sessionManager.setPreferences(context,"service_partner",get_service_partner);

    }
    /**
     * Each field is set from the key of the same name that saveDefault writes.
     */
    public void recoverDefault(Context context) {
        token=sessionManager.getPreferences(context,"token");
        userid=sessionManager.getPreferences(context,"userid");
        name_partner=sessionManager.getPreferences(context,"name_partner");
        mobile_partner=sessionManager.getPreferences(context,"mobile_partner");
        license_partner=sessionManager.getPreferences(context,"license_partner");
        pp_token_partner=sessionManager.getPreferences(context,"pp_token_partner");
        pp_account_id_partner=sessionManager.getPreferences(context,"pp_account_id_partner");
        pp_pct_partner=sessionManager.getPreferences(context,"pp_pct_partner");
        service_partner=sessionManager.getPreferences(context,"service_partner");
    }
}
