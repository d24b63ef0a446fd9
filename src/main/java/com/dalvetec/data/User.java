/*
 * Holds one user's identity, per-channel limits and channel flags, fills them from the tenant's
 * database and sends them to a remote server as HTTP form posts. executeAction is the entry point.
 * Action 1 posts a delete. Action 2 looks up an avatar URL, then reloads and posts that user. Any
 * other action either posts every user tied to scc_settings_id or posts only this user, depending
 * on settings. The loaders reuse this object as a cursor: each result row is written into the
 * fields, the object is posted, and cleanUser resets part of it. An OK reply sets delete, which
 * executeAction returns.
 */
package com.dalvetec.data;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.dalvetec.utils.HTTPConnection;
import com.dalvetec.utils.Keys;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Instances are mutable holders that the loaders overwrite row by row, so the fields describe
 * whichever user was read last until cleanUser runs; tenant, settings and scc_settings_id must be
 * set by the caller before executeAction.
 */
class User {

    private LoggerI log = Log5jImp.getInstance(); 
    /**
     * Used as the user id in queries and posts, except in loadUserAvatar, which first matches it
     * against custom_resource.id and, on success, replaces it with the matching user_cust.id.
     */
    private long id = 0;
    private String name = "";
    private String email = "";
    /**
     * When this is null or empty, getFirst_name derives a value from email and stores it here.
     */
    private String first_name = "";
    private String last_name = "";
    /**
     * The loaders fill this from the user_name column, so it carries the same text as name.
     */
    private String externalId = "";
    /**
     * The loaders write 3 for a plain row and 5 once a row's supervisor column is above zero;
     * cleanUser puts 3 back.
     */
    private long role = 3;
    /**
     * Per-channel limits. Their Long setters turn null into 0, and a SQL NULL read with
     * ResultSet.getLong also arrives as 0, so an unset limit is posted as 0.
     */
    private long max_chat = 0;
    private long max_email = 0;
    private long max_social = 0;
    private long max_case = 0;
    /**
     * Must be set before any loader or post: the queries read its domain id and database access,
     * and the post URLs embed its name.
     */
    private Tenant tenant = null;
    /**
     * Starts at 1, but cleanUser sets it to 0; the loaders only change it when an acdmode column
     * can be read and parsed as a number.
     */
    private long acdMode = 1;
    /**
     * The loaders feed these the SQL value flags & 1, so bit 0 of each channel's flags decides
     * them; cleanUser leaves them untouched.
     */
    private long chat_enabled_flag = 0;
    private long email_enabled_flag = 0;
    private long social_enabled_flag = 0;
    private long case_enabled_flag = 0;
    /**
     * Once set through the *_ACD_enabled setters these hold 1 or 2: the query yields flags & 2,
     * which is 0 or 2, and the setters turn 2 into 2 and everything else into 1.
     */
    private long chat_acd_flag = 0;
    private long email_acd_flag = 0;
    private long social_acd_flag = 0;
    private long case_acd_flag = 0;
    /**
     * Key for loadUserSettingsInfo and its fallbacks: users whose own settings row or whose
     * profile's settings row has this id are the ones loaded and posted.
     */
    private long scc_settings_id = 0;
    /**
     * In executeAction this chooses the multi-user settings load over the single-user load, for
     * actions other than 1 and 2.
     */
    private boolean settings = false;
    private long forcedUserProfileId = -1;
    /**
     * avatarURL and timeZone are sent as held in every user post, and cleanUser leaves both as
     * they are.
     */
    private String avatarURL = "";
    private String timeZone = "";

    /**
     * executeAction returns this flag. The post methods set it true on an OK reply, and
     * loadUserSettingsInfo also clears it between users and folds refused into it at the end.
     */
    private boolean delete = false;
    /**
     * Set when the server refused one of the users posted for a settings change.
     */
    private boolean refused = false;
    /**
     * Group ids added through addGroup, with nulls dropped and duplicates kept, and sent by
     * addUserProfileGroupToSoCoCare as one joined string.
     */
    private List<Long> groupList = new ArrayList<>();

    /**
     * @return the id
     */
    public final long getId() {
        return id;
    }

    /**
     * @param pId the id to set
     */
    public final void setId(long pId) {
        this.id = pId;
    }

    /**
     * @return the name
     */
    public final String getName() {
        return name;
    }

    /**
     * @param pName the name to set
     */
    public final void setName(String pName) {
        // A null name is ignored and the current name stays, which keeps the loaders' email
        // fallback non-null.
        if (pName != null) {
            this.name = pName;
        }
    }

    /**
     * @return the email
     */
    public final String getEmail() {
        return email;
    }

    /**
     * @param email the email to set
     */
    public final void setEmail(String email) {
        // A null email is ignored; the loaders never pass null here because they start from the
        // name and only switch to a non-empty email column.
        if (email != null) {
            this.email = email;
        }
    }

    /**
     * @return the externalId
     */
    public final String getExternalId() {
        return externalId;
    }

    /**
     * @param externalId the externalId to set
     */
    public final void setExternalId(String externalId) {
        // Unlike setName and setEmail, null is stored as is.
        this.externalId = externalId;
    }

    /**
     * @return the role
     */
    public final long getRole() {
        return role;
    }

    /**
     * @param role the role to set
     */
    public final void setRole(long role) {
        this.role = role;
    }

    /**
     * @return the tenant
     */
    public final Tenant getTenant() {
        return tenant;
    }

    /**
     * @param tenant the tenant to set
     */
    public final void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    /**
     * @return the max_chat
     */
    public final long getMax_chat() {
        return max_chat;
    }

    /**
     * @return the max_email
     */
    public final long getMax_email() {
        return max_email;
    }

    /**
     * @return the max_social
     */
    public final long getMax_social() {
        return max_social;
    }

    /**
     * @return the max_case
     */
    public final long getMax_case() {
        return max_case;
    }

    /**
     * @return the first_name
     */
    public final String getFirst_name() {
        try {
            // When no first name is held, the part of the email before its last '@' is stored and
            // returned; an email of the form x@y gives x. With no '@', lastIndexOf gives -1,
            // substring(0, -1) throws, the empty catch swallows it, and the current value, empty
            // or null, is returned. A call can therefore change the field.
            if (first_name == null || first_name.isEmpty()) {
                int end = email.lastIndexOf('@');
                first_name = email.substring(0, end);
            }
        } catch (Exception ex) {
        }
        return first_name;
    }

    /**
     * @param first_name the first_name to set
     */
    public final void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    /**
     * @return the last_name
     */
    public final String getLast_name() {
        return last_name;
    }

    /**
     * @param last_name the last_name to set
     */
    public final void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    /**
     * @return the settings
     */
    public final boolean isSettings() {
        return settings;
    }

    /**
     * @param settings the settings to set
     */
    public final void setSettings(boolean settings) {
        this.settings = settings;
    }

    /**
     * @return the scc_settings_id
     */
    public final long getScc_settings_id() {
        return scc_settings_id;
    }

    /**
     * @param scc_settings_id the scc_settings_id to set
     */
    public final void setScc_settings_id(long scc_settings_id) {
        this.scc_settings_id = scc_settings_id;
    }

    /**
     * @return the acdMode
     */
    public final long getAcdMode() {
        return acdMode;
    }

    /**
     * @param acd the acdMode to set
     */
    public final void setAcdMode(long acd) {
        this.acdMode = acd;
    }

    /**
     * @return the chat_acd_flag
     */
    public final long getChat_acd_flag() {
        return chat_acd_flag;
    }

    /**
     * @param chat_acd_flag the chat_acd_flag to set
     */
    public final void setChat_acd_flag(long chat_acd_flag) {
        this.chat_acd_flag = chat_acd_flag;
    }

    /**
     * @return the email_acd_flag
     */
    public final long getEmail_acd_flag() {
        return email_acd_flag;
    }

    /**
     * @param email_acd_flag the email_acd_flag to set
     */
    public final void setEmail_acd_flag(long email_acd_flag) {
        this.email_acd_flag = email_acd_flag;
    }

    /**
     * @return the social_acd_flag
     */
    public final long getSocial_acd_flag() {
        return social_acd_flag;
    }

    /**
     * @param social_acd_flag the social_acd_flag to set
     */
    public final void setSocial_acd_flag(long social_acd_flag) {
        this.social_acd_flag = social_acd_flag;
    }

    /**
     * @return the case_acd_flag
     */
    public final long getCase_acd_flag() {
        return case_acd_flag;
    }

    /**
     * @param case_acd_flag the case_acd_flag to set
     */
    public final void setCase_acd_flag(long case_acd_flag) {
        this.case_acd_flag = case_acd_flag;
    }

    /**
     * @return the chat_enabled_flag
     */
    public final long getChat_enabled_flag() {
        return chat_enabled_flag;
    }

    /**
     * @param chat_enabled_flag the chat_enabled_flag to set
     */
    public final void setChat_enabled_flag(long chat_enabled_flag) {
        this.chat_enabled_flag = chat_enabled_flag;
    }

    /**
     * @return the email_enabled_flag
     */
    public final long getEmail_enabled_flag() {
        return email_enabled_flag;
    }

    /**
     * @param email_enabled_flag the email_enabled_flag to set
     */
    public final void setEmail_enabled_flag(long email_enabled_flag) {
        this.email_enabled_flag = email_enabled_flag;
    }

    /**
     * @return the social_enabled_flag
     */
    public final long getSocial_enabled_flag() {
        return social_enabled_flag;
    }

    /**
     * @param social_enabled_flag the social_enabled_flag to set
     */
    public final void setSocial_enabled_flag(long social_enabled_flag) {
        this.social_enabled_flag = social_enabled_flag;
    }

    /**
     * @return the case_enabled_flag
     */
    public final long getCase_enabled_flag() {
        return case_enabled_flag;
    }

    /**
     * @param case_enabled_flag the case_enabled_flag to set
     */
    public final void setCase_enabled_flag(long case_enabled_flag) {
        this.case_enabled_flag = case_enabled_flag;
    }

    /**
     * @return the timeZone
     */
    public final String getTimeZone() {
        return timeZone;
    }

    /**
     * @param pTimeZone the timeZone to set
     */
    public final void setTimeZone(String pTimeZone) {
        this.timeZone = pTimeZone;
    }

    /**
     * @return the avatarURL
     */
    public final String getAvatarURL() {
        return avatarURL;
    }

    /**
     * @param avatarURL the avatarURL to set
     */
    public final void setAvatarURL(String avatarURL) {
        this.avatarURL = avatarURL;
    }

    /**
     * Appends without a duplicate check, so adding 3 twice later sends "3,3"; null ids are
     * dropped.
     */
    void addGroup(Long pGroupId) {
        if (pGroupId != null) {
            groupList.add(pGroupId);
        }
    }

    /**
     * @param pChat_flag the chat_acd_flag to set
     */
    public final void setChat_ACD_enabled(long pChat_flag) {
        long acdMode = 1;
        try {
            // Only exactly 2 yields 2; every other input, including 0, 1 and negatives, yields 1.
            // With the query's flags & 2, chat_flags 3 gives 2 here and chat_flags 1 gives 1.
            if (pChat_flag == 2) {
                acdMode = 2;
            }
        } catch (Exception ex) {
        }
        this.chat_acd_flag = acdMode;
    }

    /**
     * @param pEmail_flag the email_acd_flag to set
     */
    public final void setEmail_ACD_enabled(long pEmail_flag) {
        long acdMode = 1;
        try {
            // Same 2-or-1 mapping as the chat routing setter, applied to the email channel.
            if (pEmail_flag == 2) {
                acdMode = 2;
            }
        } catch (Exception ex) {
        }
        this.email_acd_flag = acdMode;
    }

    /**
     * @param pSocial_flag the social_acd_flag to set
     */
    public final void setSocial_ACD_enabled(long pSocial_flag) {
        long acdMode = 1;
        try {
            // Same 2-or-1 mapping, applied to the social channel.
            if (pSocial_flag == 2) {
                acdMode = 2;
            }
        } catch (Exception ex) {
        }
        this.social_acd_flag = acdMode;
    }

    /**
     * @param pCase_flag the case_acd_flag to set
     */
    public final void setCase_ACD_enabled(long pCase_flag) {
        long acdMode = 1;
        try {
            // Same 2-or-1 mapping, applied to the case channel.
            if (pCase_flag == 2) {
                acdMode = 2;
            }
        } catch (Exception ex) {
        }
        this.case_acd_flag = acdMode;
    }

    /**
     *
     * @param pChat_flag
     */
    public final void setChat_flag_enabled(long pChat_flag) {
        // A value above 0 sets the flag to 1, and anything else to 0.
        this.chat_enabled_flag = pChat_flag > 0 ? 1 : 0;
    }

    /**
     *
     * @param pEmail_flag
     */
    public final void setEmail_flag_enabled(long pEmail_flag) {
        // Same positive-to-1 mapping as the chat flag setter; the loaders pass flags & 1, so odd
        // email flags give 1 and even ones give 0.
        this.email_enabled_flag = pEmail_flag > 0 ? 1 : 0;
    }

    /**
     *
     * @param pCase_flag
     */
    public final void setCase_flag_enabled(long pCase_flag) {
        // Positive gives 1, zero or negative gives 0; fed case_flags & 1 by the loaders that read
        // case columns.
        this.case_enabled_flag = pCase_flag > 0 ? 1 : 0;
    }

    /**
     *
     * @param pSocial_flag
     */
    public final void setSocial_flag_enabled(long pSocial_flag) {
        // Positive gives 1, zero or negative gives 0; fed social_flags & 1 by every loader except
        // the no-profile fallback.
        this.social_enabled_flag = pSocial_flag > 0 ? 1 : 0;
    }

    /**
     * @param pMaxSocial the max_social to set
     */
    public final void setMax_social(Long pMaxSocial) {
        // A null limit is stored as 0; autoboxed getLong results from the loaders are never null,
        // so they are stored as read.
        if (pMaxSocial == null) {
            pMaxSocial = 0L;
        }
        this.max_social = pMaxSocial;
    }

    /**
     * @param pMax_email the max_email to set
     */
    public final void setMax_email(Long pMax_email) {
        if (pMax_email == null) {
            pMax_email = 0L;
        }
        this.max_email = pMax_email;
    }

    /**
     * @param pMax_chat the max_chat to set
     */
    public final void setMax_chat(Long pMax_chat) {
        if (pMax_chat == null) {
            pMax_chat = 0L;
        }
        this.max_chat = pMax_chat;
    }

    /**
     * @param pMax_case the max_case to set
     */
    public final void setMax_case(Long pMax_case) {
        if (pMax_case == null) {
            pMax_case = 0L;
        }
        this.max_case = pMax_case;
    }

    /**
     * @return the forcedUserProfileId
     */
    public final long getForcedUserProfileId() {
        return forcedUserProfileId;
    }

    /**
     * @param forcedUserProfileId the forcedUserProfileId to set
     */
    public final void setForcedUserProfileId(long forcedUserProfileId) {
        this.forcedUserProfileId = forcedUserProfileId;
    }

    /**
     * Returns true only when the first result row has a non-empty URL; then avatarURL is set and
     * id is replaced by the row's user_cust.id. On entry id must therefore hold a custom_resource
     * id, and on success it holds the user id that loadUserSettingsInfoForThisUserV2 then queries.
     * Every failure path returns false and leaves both fields as they were.
     */
    private boolean loadUserAvatar(boolean load) {

        log.debug("");
        log.debug("    [loadUserAvatar]");
        log.debug("");

        /**
         * In case that there IS NO file system, return false.
         */
        log.debug("");     
        log.debug("    checking file system");
        
        // A null or empty root ends the lookup with false before any query or database access
        // happens.
        if (Keys.MAIN_FILE_SYS == null || Keys.MAIN_FILE_SYS.isEmpty()) {

            log.debug("       No file system added");            
            return false;
        }
        
        try {

            log.debug("    custom_resource.id %s", this.getId() );
            log.debug("");
            
            /**
             * This query gets the file system root plus the image path.
             */
            String lvQuery = "SELECT concat( '" + Keys.MAIN_FILE_SYS + "', "
                    + "ifnull( "
                    + "( SELECT h.provider_fk    FROM " + Keys.MAIN_DB_NAME + ".domain d     "
                    + "left join " + Keys.MAIN_DB_NAME + ".domain_host dh on dh.id=d.domain_host_fk "
                    + "    left join " + Keys.MAIN_DB_NAME + ".host h on h.id=dh.host_fk "
                    + " where d.id=custom_resource.domain_fk    ), "
                    + "  1    ),    '/domains/', custom_resource.domain_fk, '/image/', custom_resource.filename) as URL, "
                    + "user_cust.id AS ID, user_cust.domain_fk "
                    + " FROM "
                    + "custom_resource   "
                    + " inner join user_cust on user_cust.avatar_res_fk=custom_resource.id "
                    + " WHERE "
                    + "custom_resource.id = ";

            // The URL column is the root, then the provider id of the domain's host, or 1 when
            // that subquery finds none, then /domains/<domain>/image/<filename>. For example, root
            // R, provider 4, domain 12 and file a.png give R4/domains/12/image/a.png. No separator
            // is added between the root and the provider id. The id is appended as a bare number.
            lvQuery += this.getId();
            
            log.debug("  User Avatar Query %s", lvQuery);
            log.debug("");
            
            // A null tenant throws here, and the outer catch turns that into false; a null access
            // object returns false before any statement is prepared.
            ODBCAccess odbcAccess = getTenant().getVccOdbcAccess();
            if (odbcAccess == null) {
                return false;
            }

            try {

                log.debug("");
                log.debug(" Loading user avatar for user " + id);
                log.debug("");
                log.info("    [lvQuery %s]", lvQuery);
                log.debug("");

                // The statement is prepared from the fully concatenated text, and no parameters
                // are bound.
                odbcAccess.CreatePrepareStatement(lvQuery);

                ResultSet r = odbcAccess.Select();

                String lvAvatar = "";

                // Only the first row is used.
                while (r.next()) {

                    // A row with a null or empty URL reaches the break, so later rows are not
                    // examined and the method returns false.
                    lvAvatar = r.getString("URL");

                    if (lvAvatar != null && !lvAvatar.isEmpty()) {
                        setAvatarURL(lvAvatar);
                        setId( r.getLong("ID") );
                        log.debug("      -URL  %s ", lvAvatar);
                        // Returning inside the try still runs the finally block, so Disconnect
                        // happens on this path as well.
                        return true;
                    }

                    break;
                }

                // Reached with no rows, or when the first row's URL is empty.
                return false;

            } catch (Exception e) {
                log.debug(e.getStackTrace() + " Exception in loadUserAvatar()");
            } finally {
                // Runs on the true return, the false return and after an exception alike.
                odbcAccess.Disconnect();
            }

        } catch (Exception e) {
            log.debug(e.getStackTrace() + " Exception in loadUserAvatar()");
        }
        return false;

    }

    /**
     * Loads the user of the current settings id and sends it to the SCC
     * server.
     */
    private boolean loadUserSettingsInfo() {
        // found turns true on the first mapped row. It decides whether the post at the end runs,
        // and it is what the method returns.
        boolean found = false;
        String lvQuery = "";

        log.debug("");
        log.debug("    [userSettings]");
        log.debug("");
        log.debug("TENANT DOMAIN ID:  \t %s", tenant.getDomain_id());

        // Each value comes from the user's own settings row when user_profile_fk is NULL,
        // otherwise from the profile's settings row. Flag columns are masked with 1 for enabled
        // and with 2 for routing: chat_flags 3 gives 1 and 2, while chat_flags 1 gives 1 and 0.
        // The WHERE picks users of the tenant's domain by either settings id, and ORDER BY u.id
        // keeps each user's rows together, one row per role from the user_roles join.
        lvQuery = "SELECT u.id as user_fk, u.name as user_name, first_name as fname, last_name as lname, u.partition_fk, user_cust.email as email, "
                + " if (role.name='DomainSupervisor', 1, 0) as supervisor, role.name as role_name, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.max_chats,   scc_user_settings_profile.max_chats)   as mc, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.max_emails,  scc_user_settings_profile.max_emails)  as me, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.max_socials, scc_user_settings_profile.max_socials) as ms, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.max_cases,   scc_user_settings_profile.max_cases)   as mcase, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.chat_flags, scc_user_settings_profile.chat_flags) & 1 as   flag_chat_enabled, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.chat_flags, scc_user_settings_profile.chat_flags) & 2 as   flag_chat_intellegent_routing, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.social_flags, scc_user_settings_profile.social_flags) & 1 as flag_social_enabled, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.social_flags, scc_user_settings_profile.social_flags) & 2 as flag_social_intellegent_routing, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.email_flags,  scc_user_settings_profile.email_flags) & 1 as  flag_email_enabled, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.email_flags,  scc_user_settings_profile.email_flags) & 2 as  flag_email_intellegent_routing, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.case_flags,  scc_user_settings_profile.case_flags) & 1 as  flag_case_enabled, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.case_flags,  scc_user_settings_profile.case_flags) & 2 as  flag_case_intellegent_routing, "
                + "scc_user_settings.id as scc_settings_id,  ExtractValue(settings,'//date_timezone/attribute::value') date_timezone"
                + " FROM user_cust"
                + " INNER JOIN " + Keys.MAIN_DB_NAME + ".user_main u ON user_cust.id=u.id"
                + " LEFT JOIN  scc_user_settings on scc_user_settings.id=user_cust.scc_user_settings_fk "
                + " LEFT JOIN  user_profile on user_cust.user_profile_fk=user_profile.id "
                + " LEFT JOIN  scc_user_settings scc_user_settings_profile on user_profile.scc_user_settings_fk=scc_user_settings_profile.id "
                + " LEFT JOIN  user_roles ur  ON ur.user_fk = u.id"
                + " LEFT JOIN  " + Keys.MAIN_DB_NAME + ".role on role.id=ur.role_fk"
                + " LEFT JOIN  domain_settings on user_cust.domain_fk=domain_settings.id"
                + " WHERE user_cust.domain_fk= "
                + tenant.getDomain_id() + " AND "
                + "(scc_user_settings.id= " + this.getScc_settings_id() + " OR "
                + "scc_user_settings_profile.id=" + this.getScc_settings_id() + ")"
                + " ORDER BY u.id";

        // This list only feeds the log at the end. Each user is posted once its rows are read.
        List<String> users = new ArrayList<String>();

        // A null access object returns false before any post, cleanUser or change to delete.
        ODBCAccess odbcAccess = getTenant().getVccOdbcAccess();
        if (odbcAccess == null) {
            return false;
        }

        try {

            log.debug("");
            log.debug("     Loading user info from setting update for user " + id);
            log.debug("");
            log.info("     [lvQuery %s]", lvQuery);
            log.info("");

            odbcAccess.CreatePrepareStatement(lvQuery);

            ResultSet r = odbcAccess.Select();

            // role and isSupervisor live outside the loop. Once a row marks a supervisor, role
            // stays 5 and the user's later rows are skipped, so the supervisor row's values are the
            // ones posted.
            int role = 3;
            boolean isSupervisor = false;

            while (r.next()) {

                try {

                    // Rows come ordered by user: a new user_fk posts the user read so far, and the
                    // new one starts as an agent.
                    if (found && r.getLong("user_fk") != this.getId()) {
                        addToSoCoCare();
                        // A post that did not set delete marks refused, and delete is then cleared
                        // so the next user's post is judged on its own. For example, posts for
                        // users A (OK), B (failed) and C (OK) leave refused true, so the closing
                        // delete &= !refused yields false.
                        refused |= !delete;
                        delete = false;
                        role = 3;
                        isSupervisor = false;
                    }

                    try {
                        log.debug("");
                        log.debug(" !*! user %s   role %s", r.getString("email"), r.getString("role"));
                        log.debug("");
                        // Whatever this assigns is overwritten by setRole(role) below whenever the
                        // row is mapped; a failed read or parse is silently ignored.
                        this.role = Long.parseLong(r.getString("role"));
                    } catch (Exception ex) {
                    }

                    // Later rows for the same user are skipped once a supervisor row was mapped,
                    // so that row's values are the ones posted.
                    if (!isSupervisor) {

                        log.debug(" role ok;");

                        found = true;

                        String email = "";

                        // Writing id here is what the user-change test above compares against on
                        // the next row.
                        setId(r.getLong("user_fk"));
                        setName(r.getString("user_name"));
                        // The user name is the email fallback when the email column is null or
                        // empty.
                        email = this.getName();

                        setFirst_name(r.getString("fname"));
                        setLast_name(r.getString("lname"));

                        try {
                            if (r.getString("email") != null && !r.getString("email").isEmpty()) {
                                email = r.getString("email");
                            }
                        } catch (Exception ex) {
                        }

                        try {
                            // The query yields 1 for the supervisor role name and 0 otherwise,
                            // including when the LEFT JOIN found no role row.
                            if (r.getInt("supervisor") > 0) {
                                role = 5;
                                isSupervisor = true;
                            }
                        } catch (Exception ex) {
                        }

                        setEmail(email);

                        setExternalId(r.getString("user_name"));

                        // role is the loop-level value: 3 unless this row, or an earlier row of
                        // the same user, was a supervisor.
                        setRole(role);


                        try {
                            // Each column read is wrapped on its own, so a missing or unreadable
                            // column leaves that one field as it was while the rest still load.
                            setMax_chat(r.getLong("mc"));
                        } catch (Exception ex) {
                        }
                        try {
                            setMax_email(r.getLong("me"));
                        } catch (Exception ex) {
                        }
                        try {
                            setMax_social(r.getLong("ms"));
                        } catch (Exception ex) {
                        }
                        try {
                            setMax_case(r.getLong("mcase"));
                        } catch (Exception ex) {
                        }

                        try {
                            // This needs an acdmode column; when the read or parse fails, acdMode
                            // keeps its prior value.
                            setAcdMode(Long.parseLong(r.getString("acdmode")));
                        } catch (Exception ex) {
                        }

                        try {
                            // Fed flags & 1, so 0 or 1 from the query becomes 0 or 1 here.
                            setChat_flag_enabled(r.getLong("flag_chat_enabled"));
                        } catch (Exception ex) {
                        }
                        try {
                            setSocial_flag_enabled(r.getLong("flag_social_enabled"));
                        } catch (Exception ex) {
                        }
                        try {
                            setEmail_flag_enabled(r.getLong("flag_email_enabled"));
                        } catch (Exception ex) {
                        }
                        try {
                            setCase_flag_enabled(r.getLong("flag_case_enabled"));
                        } catch (Exception ex) {
                        }

                        try {
                            // Routing columns hold 0 or 2, which the ACD setters store as 1 or 2.
                            setChat_ACD_enabled(r.getLong("flag_chat_intellegent_routing"));
                        } catch (Exception ex) {
                        }
                        try {
                            setSocial_ACD_enabled(r.getLong("flag_social_intellegent_routing"));
                        } catch (Exception ex) {
                        }
                        try {
                            setEmail_ACD_enabled(r.getLong("flag_email_intellegent_routing"));
                        } catch (Exception ex) {
                        }
                        try {
                            setCase_ACD_enabled(r.getLong("flag_case_intellegent_routing"));
                        } catch (Exception ex) {
                        }

                        try {
                            // ExtractValue takes the value attribute of the date_timezone element
                            // in the settings XML. A SQL NULL is stored as null, and setTimeZone
                            // keeps it.
                            setTimeZone(r.getString("date_timezone"));
                        } catch (Exception ex) {
                        }

                        log.debug("");
                        log.debug("   -- USER EMAIL: %s  - EXTERNALID: %s", this.getEmail(), this.getExternalId());
                        log.debug("        mc %s me %s ms %s", this.getMax_chat(), this.getMax_email(), this.getMax_social());
                        log.debug("");

                        // Collected only for the closing log; nothing is posted from this list.
                        users.add(this.getEmail());

                    }
                } catch (Exception e) {                    
                    // A row-level failure is logged, and the loop goes on with the next row, so
                    // one bad row does not stop the others.
                    log.exception(e, "Exception loading user");
                }
            }
        } catch (Exception e) {
            // Only failures outside the per-row handlers reach here, such as preparing or running
            // the query or moving the cursor. The fallback posts every user but the last and its
            // result replaces found; the last post and clearing still happen below.
            log.debug(e.getStackTrace() + " Exception in loadUserSettingsInfo()");
            /**
             * Fall back to the query without the case columns.
             */
            found = loadUserSettings10();

        } finally {
            // Disconnect runs before the last post, which needs only HTTP.
            odbcAccess.Disconnect();
        }

        // The last user is posted here, and only when a row matched. The change is done when
        // every post was accepted.
        if (found) {
            addToSoCoCare();
        }
        // refused can only turn delete off. With no earlier failed post, delete is the last post's
        // result; when nothing matched, no post ran and delete keeps whatever it held on entry.
        delete &= !refused;
        // Resets identity, limits, role and ACD values so that a later use starts near the
        // defaults; enabled flags, time zone and avatar remain.
        cleanUser();

        log.debug("");
        log.debug("");
        log.debug("");

        log.debug("TOTAL USERS IN THE LOOP %s", users.size());

        for (String lvUser : users) {
            log.debug(lvUser);
        }

        log.debug("");
        log.debug("");
        // found tells whether any row matched, not whether the posts succeeded; executeAction
        // reads delete for that.
        return found;
    }

    /**
     * Same as loadUserSettingsInfo() but without the case columns.
     */
    private boolean loadUserSettings10() {
        // Same query and mapping as loadUserSettingsInfo but without max_cases and case_flags, so
        // the case values keep what they held. It posts each user but the last; loadUserSettingsInfo
        // posts that one and clears after it returns.
        boolean found = false;
        // The query text matches loadUserSettingsInfo minus the max_cases and case_flags columns;
        // mapping, supervisor handling and per-user posting work the same way.
        String lvQuery = "";

        log.debug("");
        log.debug("    [userSettings 10]");
        log.debug("");
        log.debug("TENANT DOMAIN ID:  \t %s", tenant.getDomain_id());

        lvQuery = "SELECT u.id as user_fk, u.name as user_name, first_name as fname, last_name as lname, u.partition_fk, user_cust.email as email, "
                + " if (role.name='DomainSupervisor', 1, 0) as supervisor, role.name as role_name, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.max_chats,   scc_user_settings_profile.max_chats)   as mc, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.max_emails,  scc_user_settings_profile.max_emails)  as me, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.max_socials, scc_user_settings_profile.max_socials) as ms, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.chat_flags, scc_user_settings_profile.chat_flags) & 1 as   flag_chat_enabled, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.chat_flags, scc_user_settings_profile.chat_flags) & 2 as   flag_chat_intellegent_routing, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.social_flags, scc_user_settings_profile.social_flags) & 1 as flag_social_enabled, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.social_flags, scc_user_settings_profile.social_flags) & 2 as flag_social_intellegent_routing, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.email_flags,  scc_user_settings_profile.email_flags) & 1 as  flag_email_enabled, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.email_flags,  scc_user_settings_profile.email_flags) & 2 as  flag_email_intellegent_routing, "
                + "scc_user_settings.id as scc_settings_id,  ExtractValue(settings,'//date_timezone/attribute::value') date_timezone"
                + " FROM user_cust"
                + " INNER JOIN " + Keys.MAIN_DB_NAME + ".user_main u ON user_cust.id=u.id"
                + " LEFT JOIN  scc_user_settings on scc_user_settings.id=user_cust.scc_user_settings_fk "
                + " LEFT JOIN  user_profile on user_cust.user_profile_fk=user_profile.id "
                + " LEFT JOIN  scc_user_settings scc_user_settings_profile on user_profile.scc_user_settings_fk=scc_user_settings_profile.id "
                + " LEFT JOIN  user_roles ur  ON ur.user_fk = u.id"
                + " LEFT JOIN  " + Keys.MAIN_DB_NAME + ".role on role.id=ur.role_fk"
                + " LEFT JOIN  domain_settings on user_cust.domain_fk=domain_settings.id"
                + " WHERE user_cust.domain_fk= "
                + tenant.getDomain_id() + " AND "
                + "(scc_user_settings.id= " + this.getScc_settings_id() + " OR "
                + "scc_user_settings_profile.id=" + this.getScc_settings_id() + ")"
                + " ORDER BY u.id";

        List<String> users = new ArrayList<String>();

        ODBCAccess odbcAccess = getTenant().getVccOdbcAccess();
        if (odbcAccess == null) {
            return false;
        }

        try {

            log.debug("");
            log.debug("     Loading user info from setting update for user " + id);
            log.debug("");
            log.info("     [lvQuery %s]", lvQuery);
            log.info("");

            odbcAccess.CreatePrepareStatement(lvQuery);

            ResultSet r = odbcAccess.Select();

            int role = 3;
            boolean isSupervisor = false;

            // The fallback reads the result again from its first row, so users that
            // loadUserSettingsInfo posted before its failure are posted again here.
            while (r.next()) {

                try {

                    // Rows come ordered by user: a new user_fk posts the user read so far, and the
                    // new one starts as an agent.
                    if (found && r.getLong("user_fk") != this.getId()) {
                        addToSoCoCare();
                        refused |= !delete;
                        delete = false;
                        role = 3;
                        isSupervisor = false;
                    }

                    try {
                        log.debug("");
                        log.debug(" !*! user %s   role %s", r.getString("email"), r.getString("role"));
                        log.debug("");
                        this.role = Long.parseLong(r.getString("role"));
                    } catch (Exception ex) {
                    }

                    if (!isSupervisor) {

                        log.debug(" role ok;");

                        found = true;

                        String email = "";

                        setId(r.getLong("user_fk"));
                        setName(r.getString("user_name"));
                        email = this.getName();

                        setFirst_name(r.getString("fname"));
                        setLast_name(r.getString("lname"));

                        try {
                            if (r.getString("email") != null && !r.getString("email").isEmpty()) {
                                email = r.getString("email");
                            }
                        } catch (Exception ex) {
                        }

                        try {
                            if (r.getInt("supervisor") > 0) {
                                role = 5;
                                isSupervisor = true;
                            }
                        } catch (Exception ex) {
                        }

                        setEmail(email);

                        setExternalId(r.getString("user_name"));

                        setRole(role);


                        try {
                            setMax_chat(r.getLong("mc"));
                        } catch (Exception ex) {
                        }
                        try {
                            setMax_email(r.getLong("me"));
                        } catch (Exception ex) {
                        }
                        try {
                            setMax_social(r.getLong("ms"));
                        } catch (Exception ex) {
                        }

                        try {
                            setAcdMode(Long.parseLong(r.getString("acdmode")));
                        } catch (Exception ex) {
                        }

                        try {
                            setChat_flag_enabled(r.getLong("flag_chat_enabled"));
                        } catch (Exception ex) {
                        }
                        try {
                            setSocial_flag_enabled(r.getLong("flag_social_enabled"));
                        } catch (Exception ex) {
                        }
                        try {
                            setEmail_flag_enabled(r.getLong("flag_email_enabled"));
                        } catch (Exception ex) {
                        }

                        try {
                            setChat_ACD_enabled(r.getLong("flag_chat_intellegent_routing"));
                        } catch (Exception ex) {
                        }
                        try {
                            setSocial_ACD_enabled(r.getLong("flag_social_intellegent_routing"));
                        } catch (Exception ex) {
                        }
                        try {
                            setEmail_ACD_enabled(r.getLong("flag_email_intellegent_routing"));
                        } catch (Exception ex) {
                        }

                        try {
                            setTimeZone(r.getString("date_timezone"));
                        } catch (Exception ex) {
                        }

                        log.debug("");
                        log.debug("   -- USER EMAIL: %s  - EXTERNALID: %s", this.getEmail(), this.getExternalId());
                        log.debug("        mc %s me %s ms %s", this.getMax_chat(), this.getMax_email(), this.getMax_social());
                        log.debug("");

                        users.add(this.getEmail());

                    }
                } catch (Exception e) {
                    log.exception(e, "Exception loading user");
                }
            }
        } catch (Exception e) {
            // Reaching here means both richer queries failed outside the row handlers; the
            // no-profile query is tried next, and its found value is what loadUserSettingsInfo
            // receives.
            log.debug(e.getStackTrace() + " Exception in loadUserSettingsInfo()");
            /**
             * Fall back to the query without user profiles.
             */
            found = loadUserSettingsInfoNoACD();

        } finally {
            odbcAccess.Disconnect();
        }

        log.debug("");
        log.debug("");

        // Returns without posting the last user or calling cleanUser; loadUserSettingsInfo does
        // both with this result.
        return found;

    }

    /**
     * Loads only the user whose id is current, posts it once at the end when a row matched, and
     * then clears the object. There is one row per role of that user: without a supervisor row
     * each row overwrites the last, so the last row's values are posted; otherwise the supervisor
     * row's values stay.
     */
    private boolean loadUserSettingsInfoForThisUserV2() {
        boolean found = false;
        String lvQuery = "";
        log.debug("");
        log.debug("    [userSettingsForThisUser V2]");
        log.debug("");
        log.debug("TENANT DOMAIN ID:\t%s", tenant.getDomain_id());
        log.debug("");

        // Same columns as the settings query plus user_profile_fk as userProfile; instead of the
        // settings id, the filter is user_fk equal to the current id within the tenant's domain.
        lvQuery = "SELECT u.id as user_fk, u.name as user_name, first_name as fname, last_name as lname, u.partition_fk, user_cust.email as email,"
                + " if (role.name='DomainSupervisor', 1, 0) as supervisor, role.name as role_name, "
                + " user_profile_fk AS userProfile, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.max_chats,   scc_user_settings_profile.max_chats)   as mc, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.max_emails,  scc_user_settings_profile.max_emails)  as me, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.max_socials, scc_user_settings_profile.max_socials) as ms, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.max_cases, scc_user_settings_profile.max_cases) as mcase, "
                + " if(user_cust.user_profile_fk is null, scc_user_settings.chat_flags, scc_user_settings_profile.chat_flags) & 1 as   flag_chat_enabled, "
                + " if(user_cust.user_profile_fk is null, scc_user_settings.chat_flags, scc_user_settings_profile.chat_flags) & 2 as   flag_chat_intellegent_routing, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.social_flags, scc_user_settings_profile.social_flags) & 1 as flag_social_enabled, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.social_flags, scc_user_settings_profile.social_flags) & 2 as flag_social_intellegent_routing, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.email_flags,  scc_user_settings_profile.email_flags) & 1 as  flag_email_enabled, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.email_flags,  scc_user_settings_profile.email_flags) & 2 as  flag_email_intellegent_routing, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.case_flags,  scc_user_settings_profile.case_flags) & 1 as  flag_case_enabled, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.case_flags,  scc_user_settings_profile.case_flags) & 2 as  flag_case_intellegent_routing, "
                + "scc_user_settings.id as scc_settings_id,   ExtractValue(settings,'//date_timezone/attribute::value') date_timezone"
                + " FROM user_cust"
                + " INNER JOIN " + Keys.MAIN_DB_NAME + ".user_main u ON user_cust.id=u.id"
                + " LEFT JOIN  scc_user_settings on scc_user_settings.id=user_cust.scc_user_settings_fk "
                + " LEFT JOIN  user_profile on user_cust.user_profile_fk=user_profile.id "
                + " LEFT JOIN  scc_user_settings scc_user_settings_profile on user_profile.scc_user_settings_fk=scc_user_settings_profile.id "
                + " LEFT JOIN  user_roles ur  ON ur.user_fk = u.id"
                + " LEFT JOIN  " + Keys.MAIN_DB_NAME + ".role on role.id=ur.role_fk"
                + " LEFT JOIN  domain_settings on user_cust.domain_fk=domain_settings.id"
                + " WHERE user_cust.domain_fk= "
                + tenant.getDomain_id() + " AND "
                + "user_fk = " + this.getId();

        List<String> users = new ArrayList<String>();

        ODBCAccess odbcAccess = getTenant().getVccOdbcAccess();
        if (odbcAccess == null) {
            return false;
        }

        try {

            log.debug("");
            log.debug("     Loading user info from setting update for user " + id);
            log.debug("");
            log.info("     [lvQuery %s]", lvQuery);
            log.info("");

            odbcAccess.CreatePrepareStatement(lvQuery);

            ResultSet r = odbcAccess.Select();

            boolean isSupervisor = false;
            int role = 3;

            while (r.next()) {

                try {

                    // Logging only here: a failed read of the role column is swallowed and has no
                    // other effect.
                    try {
                        log.debug("");
                        log.debug(" !*! user %s   role %s", r.getString("email"), r.getString("role"));
                        log.debug("");
                    } catch (Exception ex) {
                    }

                    if (!isSupervisor) {

                        found = true;

                        String email = "";

                        setId(r.getLong("user_fk"));
                        setName(r.getString("user_name"));
                        email = this.getName();

                        setFirst_name(r.getString("fname"));
                        setLast_name(r.getString("lname"));

                        try {
                            if (r.getString("email") != null && !r.getString("email").isEmpty()) {
                                email = r.getString("email");
                            }
                        } catch (Exception ex) {
                        }

                        try {
                            if (r.getInt("supervisor") > 0) {
                                role = 5;
                                isSupervisor = true;
                            }
                        } catch (Exception ex) {
                        }

                        setEmail(email);
                        setExternalId(r.getString("user_name"));
                        setRole(role);

                        try {
                            setMax_chat(r.getLong("mc"));
                        } catch (Exception ex) {
                        }
                        try {
                            setMax_email(r.getLong("me"));
                        } catch (Exception ex) {
                        }
                        try {
                            setMax_social(r.getLong("ms"));
                        } catch (Exception ex) {
                        }

                        try {
                            setMax_case(r.getLong("mcase"));
                        } catch (Exception ex) {
                        }

                        try {
                            setAcdMode(Long.parseLong(r.getString("acdmode")));
                        } catch (Exception ex) {
                        }

                        /**
                         * If the user has an assigned profile, track it and
                         * reload the user profiles.
                         */
                        try {
                            // getLong returns 0 for a NULL profile, so users without a profile
                            // skip the reload. For a user with a profile, the tracking entry and
                            // the reload repeat for every mapped row.
                            Long userProfileId = r.getLong("userProfile");

                            if (userProfileId != null && userProfileId > 0) {

                                log.debug("  USER PROFILE SET [%s] RELOAD USER PROFILES", userProfileId);

                                tenant.addItemToTrackingTable("user_profile", userProfileId, 0);
                                tenant.reloadUserProfiles(true);

                            }
                        } catch (Exception ex) {
                        }

                        try {
                            setChat_flag_enabled(r.getLong("flag_chat_enabled"));
                        } catch (Exception ex) {
                        }
                        try {
                            setSocial_flag_enabled(r.getLong("flag_social_enabled"));
                        } catch (Exception ex) {
                        }
                        try {
                            setEmail_flag_enabled(r.getLong("flag_email_enabled"));
                        } catch (Exception ex) {
                        }
                        try {
                            setCase_flag_enabled(r.getLong("flag_case_enabled"));
                        } catch (Exception ex) {
                        }

                        try {
                            setChat_ACD_enabled(r.getLong("flag_chat_intellegent_routing"));
                        } catch (Exception ex) {
                        }
                        try {
                            setSocial_ACD_enabled(r.getLong("flag_social_intellegent_routing"));
                        } catch (Exception ex) {
                        }
                        try {
                            setEmail_ACD_enabled(r.getLong("flag_email_intellegent_routing"));
                        } catch (Exception ex) {
                        }
                        try {
                            setCase_ACD_enabled(r.getLong("flag_case_intellegent_routing"));
                        } catch (Exception ex) {
                        }

                        try {
                            setTimeZone(r.getString("date_timezone"));
                        } catch (Exception ex) {
                        }

                        log.debug("");
                        log.debug("   -- USER EMAIL: %s  - EXTERNALID: %s", this.getEmail(), this.getExternalId());
                        log.debug("        mc %s me %s ms %s", this.getMax_chat(), this.getMax_email(), this.getMax_social());
                        log.debug("");

                        users.add(this.getEmail());

                    }

                } catch (Exception e) {
                    log.exception(e, "Exception loading user");
                }
            }
        } catch (Exception e) {
            log.debug(e.getStackTrace() + " Exception in loadUserSettingsInfoForThisUser()");
            // The fallback's found replaces this one, and the post and cleanUser below then run
            // according to its result.
            found = loadUserSettingsInfoForThisUserV2_10();
        } finally {
            odbcAccess.Disconnect();
        }

        // Posting and clearing happen here even after the fallback ran, because the fallback only
        // maps rows.
        if (found) {
            addToSoCoCare();
        }
        // Runs whether or not a row matched, so the fields are reset on every path that got past
        // the access check.
        cleanUser();

        log.debug("");
        log.debug("");
        log.debug("");
        return found;
    }

    /**
     * Fallback for loadUserSettingsInfoForThisUserV2 without max_cases and case_flags, so the case
     * limit and case flags keep whatever they held. It maps rows and returns found, and leaves
     * posting and cleanUser to its caller.
     */
    private boolean loadUserSettingsInfoForThisUserV2_10() {
        boolean found = false;
        String lvQuery = "";
        log.debug("");
        log.debug("    [userSettingsForThisUser V2 10]");
        log.debug("");
        log.debug("TENANT DOMAIN ID:\t%s", tenant.getDomain_id());
        log.debug("");

        lvQuery = "SELECT u.id as user_fk, u.name as user_name, first_name as fname, last_name as lname, u.partition_fk, user_cust.email as email,"
                + " if (role.name='DomainSupervisor', 1, 0) as supervisor, role.name as role_name, "
                + " user_profile_fk AS userProfile, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.max_chats,   scc_user_settings_profile.max_chats)   as mc, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.max_emails,  scc_user_settings_profile.max_emails)  as me, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.max_socials, scc_user_settings_profile.max_socials) as ms, "
                + " if(user_cust.user_profile_fk is null, scc_user_settings.chat_flags, scc_user_settings_profile.chat_flags) & 1 as   flag_chat_enabled, "
                + " if(user_cust.user_profile_fk is null, scc_user_settings.chat_flags, scc_user_settings_profile.chat_flags) & 2 as   flag_chat_intellegent_routing, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.social_flags, scc_user_settings_profile.social_flags) & 1 as flag_social_enabled, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.social_flags, scc_user_settings_profile.social_flags) & 2 as flag_social_intellegent_routing, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.email_flags,  scc_user_settings_profile.email_flags) & 1 as  flag_email_enabled, "
                + "if(user_cust.user_profile_fk is null, scc_user_settings.email_flags,  scc_user_settings_profile.email_flags) & 2 as  flag_email_intellegent_routing, "
                + "scc_user_settings.id as scc_settings_id,   ExtractValue(settings,'//date_timezone/attribute::value') date_timezone"
                + " FROM user_cust"
                + " INNER JOIN " + Keys.MAIN_DB_NAME + ".user_main u ON user_cust.id=u.id"
                + " LEFT JOIN  scc_user_settings on scc_user_settings.id=user_cust.scc_user_settings_fk "
                + " LEFT JOIN  user_profile on user_cust.user_profile_fk=user_profile.id "
                + " LEFT JOIN  scc_user_settings scc_user_settings_profile on user_profile.scc_user_settings_fk=scc_user_settings_profile.id "
                + " LEFT JOIN  user_roles ur  ON ur.user_fk = u.id"
                + " LEFT JOIN  " + Keys.MAIN_DB_NAME + ".role on role.id=ur.role_fk"
                + " LEFT JOIN  domain_settings on user_cust.domain_fk=domain_settings.id"
                + " WHERE user_cust.domain_fk= "
                + tenant.getDomain_id() + " AND "
                + "user_fk = " + this.getId();

        List<String> users = new ArrayList<String>();

        ODBCAccess odbcAccess = getTenant().getVccOdbcAccess();
        if (odbcAccess == null) {
            return false;
        }

        try {

            log.debug("");
            log.debug("     Loading user info from setting update for user " + id);
            log.debug("");
            log.info("     [lvQuery %s]", lvQuery);
            log.info("");

            odbcAccess.CreatePrepareStatement(lvQuery);

            ResultSet r = odbcAccess.Select();

            boolean isSupervisor = false;
            int role = 3;

            while (r.next()) {

                try {

                    try {
                        log.debug("");
                        log.debug(" !*! user %s   role %s", r.getString("email"), r.getString("role"));
                        log.debug("");
                    } catch (Exception ex) {
                    }

                    if (!isSupervisor) {

                        found = true;

                        String email = "";

                        setId(r.getLong("user_fk"));
                        setName(r.getString("user_name"));
                        email = this.getName();

                        setFirst_name(r.getString("fname"));
                        setLast_name(r.getString("lname"));

                        try {
                            if (r.getString("email") != null && !r.getString("email").isEmpty()) {
                                email = r.getString("email");
                            }
                        } catch (Exception ex) {
                        }

                        try {
                            if (r.getInt("supervisor") > 0) {
                                role = 5;
                                isSupervisor = true;
                            }
                        } catch (Exception ex) {
                        }

                        setEmail(email);
                        setExternalId(r.getString("user_name"));
                        setRole(role);

                        try {
                            setMax_chat(r.getLong("mc"));
                        } catch (Exception ex) {
                        }
                        try {
                            setMax_email(r.getLong("me"));
                        } catch (Exception ex) {
                        }
                        try {
                            setMax_social(r.getLong("ms"));
                        } catch (Exception ex) {
                        }

                        try {
                            setAcdMode(Long.parseLong(r.getString("acdmode")));
                        } catch (Exception ex) {
                        }

                        /**
                         * If the user has an assigned profile, track it and
                         * reload the user profiles.
                         */
                        try {
                            Long userProfileId = r.getLong("userProfile");

                            if (userProfileId != null && userProfileId > 0) {

                                log.debug("  USER PROFILE SET [%s] RELOAD USER PROFILES", userProfileId);

                                tenant.addItemToTrackingTable("user_profile", userProfileId, 0);
                                tenant.reloadUserProfiles(true);

                            }
                        } catch (Exception ex) {
                        }

                        try {
                            setChat_flag_enabled(r.getLong("flag_chat_enabled"));
                        } catch (Exception ex) {
                        }
                        try {
                            setSocial_flag_enabled(r.getLong("flag_social_enabled"));
                        } catch (Exception ex) {
                        }
                        try {
                            setEmail_flag_enabled(r.getLong("flag_email_enabled"));
                        } catch (Exception ex) {
                        }

                        try {
                            setChat_ACD_enabled(r.getLong("flag_chat_intellegent_routing"));
                        } catch (Exception ex) {
                        }
                        try {
                            setSocial_ACD_enabled(r.getLong("flag_social_intellegent_routing"));
                        } catch (Exception ex) {
                        }
                        try {
                            setEmail_ACD_enabled(r.getLong("flag_email_intellegent_routing"));
                        } catch (Exception ex) {
                        }

                        try {
                            setTimeZone(r.getString("date_timezone"));
                        } catch (Exception ex) {
                        }

                        log.debug("");
                        log.debug("   -- USER EMAIL: %s  - EXTERNALID: %s", this.getEmail(), this.getExternalId());
                        log.debug("        mc %s me %s ms %s", this.getMax_chat(), this.getMax_email(), this.getMax_social());
                        log.debug("");

                        users.add(this.getEmail());

                    }
                } catch (Exception e) {
                    log.exception(e, "Exception loading user");
                }
            }
        } catch (Exception e) {
            // There is no further fallback: a failure here returns whatever found reached before
            // it, which can be true when rows were mapped first.
            log.debug(e.getStackTrace() + " Exception in loadUserSettingsInfoForThisUser() V10");
        } finally {
            odbcAccess.Disconnect();
        }
        return found;
    }

    /**
     * Resets id, names, email, external id, role, limits and ACD values. Enabled flags, time zone,
     * avatar, tenant, settings, groups, delete and refused are left as they are.
     */
    private void cleanUser() {
        this.setId(0);
        this.setName("");
        // With email cleared on the next lines, a later getFirst_name finds no '@' and returns
        // empty until a new email is set.
        this.setFirst_name("");
        this.setLast_name("");
        this.setEmail("");
        this.setExternalId("");
        this.setRole(3);

        this.setMax_social(0L);
        this.setMax_chat(0L);
        this.setMax_email(0L);
        this.setMax_case(0L);
        // acdMode becomes 0 here, not its initial 1.
        this.setAcdMode(0L);
        // The ACD setters map 0 to 1, so after cleaning each ACD flag reads 1.
        this.setChat_ACD_enabled(0L);
        this.setSocial_ACD_enabled(0L);
        this.setEmail_ACD_enabled(0L);
        this.setCase_ACD_enabled(0L);

    }

    /**
     * Last fallback: it joins only the user's own settings row, matched by scc_settings_id, and
     * takes the limits from scc_user_settings.* as text. Enabled flags, ACD flags and time zone
     * are not touched. It maps rows without posting; each row overwrites the fields until the
     * first supervisor row, after which the remaining rows only log.
     */
    private boolean loadUserSettingsInfoNoACD() {

        boolean found = false;

        String lvQuery = "";

        log.debug("");
        log.debug("    [userSettings NO ACD]");

        lvQuery = "SELECT u.id as user_fk, u.name as user_name, first_name as fname, last_name as lname, u.partition_fk, user_cust.email as email,"
                + " if (role.name='DomainSupervisor', 1, 0) as supervisor, role.name as role_name, scc_user_settings.id as scc_settings_id,  scc_user_settings.* "
                + " FROM user_cust"
                + " INNER JOIN " + Keys.MAIN_DB_NAME + ".user_main u ON user_cust.id=u.id"
                + " LEFT JOIN  scc_user_settings on scc_user_settings.id=user_cust.scc_user_settings_fk "
                + " LEFT JOIN  user_roles ur  ON ur.user_fk = u.id"
                + " LEFT JOIN  " + Keys.MAIN_DB_NAME + ".role on role.id=ur.role_fk"
                + " WHERE user_cust.domain_fk= "
                + tenant.getDomain_id() + " AND "
                + "scc_user_settings.id= " + this.getScc_settings_id();

        ODBCAccess odbcAccess = getTenant().getVccOdbcAccess();
        if (odbcAccess == null) {
            return false;
        }

        try {

            log.debug("");
            log.debug(" Loading user info NO ACD from setting update for user " + id);
            log.debug("");
            log.info("    [lvQuery %s]", lvQuery);

            odbcAccess.CreatePrepareStatement(lvQuery);

            ResultSet r = odbcAccess.Select();

            int role = 3;

            boolean isSupervisor = false;

            // Declared outside the loop, but each mapped row restarts it from the current name.
            String email = "";

            while (r.next()) {

                try {

                    if (!isSupervisor) {

                        found = true;

                        setId(r.getLong("user_fk"));
                        setName(r.getString("user_name"));
                        email = this.getName();

                        setFirst_name(r.getString("fname"));
                        setLast_name(r.getString("lname"));

                        try {
                            if (r.getString("email") != null && !r.getString("email").isEmpty()) {
                                email = r.getString("email");
                            }
                        } catch (Exception ex) {
                        }

                        try {
                            if (r.getInt("supervisor") > 0) {
                                role = 5;
                                isSupervisor = true;
                            }
                        } catch (Exception ex) {
                        }

                        setEmail(email);

                        setExternalId(r.getString("user_name"));

                        setRole(role);


                        try {
                            // Values are read as text and parsed. A NULL column gives a null
                            // string, Long.parseLong throws, and the old limit stays.
                            setMax_social(Long.parseLong(r.getString("max_socials")));
                        } catch (Exception ex) {
                        }
                        try {
                            setMax_chat(Long.parseLong(r.getString("max_chats")));
                        } catch (Exception ex) {
                        }
                        try {
                            setMax_email(Long.parseLong(r.getString("max_emails")));
                        } catch (Exception ex) {
                        }

                        try {
                            setAcdMode(Long.parseLong(r.getString("acdmode")));
                        } catch (Exception ex) {
                        }

                        try {
                            setMax_case(Long.parseLong(r.getString("max_cases")));
                        } catch (Exception ex) {
                        }

                    }
                    // Logs for every row, skipped rows included, showing the values currently
                    // held.
                    log.debug("");
                    log.debug("   -- USER EMAIL: %s  - EXTERNALID: %s", this.getEmail(), this.getExternalId());
                    log.debug("");
                } catch (Exception e) {
                    log.exception(e, "Exception loading user");
                    // Unlike the other loaders, a row failure ends the method with false here; the
                    // finally block still calls Disconnect.
                    return false;
                }
            }
            // True when at least one row was mapped; the caller chain posts the user held at that
            // point.
            return found;

        } catch (Exception e) {
            log.exception(e, "Exception in loadUserSettingsInfoNoACD()");
        } finally {
            odbcAccess.Disconnect();
        }

        return false;

    }

    /**
     * Sends the current field values as 25 form fields to the tenant's users path under
     * Keys.SCC_SERVER_PATH. It sets delete when the reply's reason phrase equals OK in any letter
     * case. Any exception is logged and leaves delete unchanged, so the caller sees the action as
     * not done.
     */
    private void addToSoCoCare() {

        try {

            HTTPConnection httpConn = new HTTPConnection();

            String url = Keys.SCC_SERVER_PATH + "/tenants/" + tenant.getName() + "/users_five9";

            log.debug("threadId[%s]   Adding user to SCC .../users_five9 tenant name=%s email=%s externalid=%s tenantId=%s five9Id=%s",
                    Thread.currentThread().getName(), tenant.getName(),
                    this.getEmail(), this.getExternalId(), tenant.getDomain_id(), this.getId());

            List<NameValuePair> params = new ArrayList<>(18);

            params.add(new BasicNameValuePair("name", tenant.getName()));
            params.add(new BasicNameValuePair("five9partitionId", String.valueOf(tenant.getPartition_id())));
            params.add(new BasicNameValuePair("five9domainId", String.valueOf(tenant.getDomain_id())));
            // The domain id is sent twice, under the domain field name and under tenantId.
            params.add(new BasicNameValuePair("tenantId", String.valueOf(tenant.getDomain_id())));
            params.add(new BasicNameValuePair("email", this.getEmail()));
            params.add(new BasicNameValuePair("externalId", this.getExternalId()));
            params.add(new BasicNameValuePair("role", String.valueOf(this.getRole())));
            params.add(new BasicNameValuePair("five9Id", String.valueOf(this.getId())));
            // getFirst_name may derive a first name from the email at this point and store it in
            // the field.
            params.add(new BasicNameValuePair("fname", this.getFirst_name()));
            params.add(new BasicNameValuePair("lname", this.getLast_name()));

            params.add(new BasicNameValuePair("max_social", String.valueOf(this.getMax_social())));
            params.add(new BasicNameValuePair("max_emails", String.valueOf(this.getMax_email())));
            params.add(new BasicNameValuePair("max_chats", String.valueOf(this.getMax_chat())));
            params.add(new BasicNameValuePair("max_cases", String.valueOf(this.getMax_case())));

            params.add(new BasicNameValuePair("acd_social", String.valueOf(this.getSocial_acd_flag())));
            params.add(new BasicNameValuePair("acd_email", String.valueOf(this.getEmail_acd_flag())));
            params.add(new BasicNameValuePair("acd_chat", String.valueOf(this.getChat_acd_flag())));
            params.add(new BasicNameValuePair("acd_case", String.valueOf(this.getCase_acd_flag())));

            params.add(new BasicNameValuePair("social_enabled", String.valueOf(this.getSocial_enabled_flag())));
            params.add(new BasicNameValuePair("email_enabled", String.valueOf(this.getEmail_enabled_flag())));
            params.add(new BasicNameValuePair("chat_enabled", String.valueOf(this.getChat_enabled_flag())));
            params.add(new BasicNameValuePair("case_enabled", String.valueOf(this.getCase_enabled_flag())));

            params.add(new BasicNameValuePair("acdmode", String.valueOf(this.getAcdMode())));

            // These two are read straight from the fields, so null values go into the form as they
            // are.
            params.add(new BasicNameValuePair("avatar", avatarURL));
            params.add(new BasicNameValuePair("timeZone", timeZone));

            log.debug("threadId[%s] - params %s", Thread.currentThread().getName(), params.toString());

            HttpResponse res = httpConn.httpPost(url, params, null);

            log.debug("threadId[%s] - Response inserting user: %s", Thread.currentThread().getName(), res);

            /**
             * Mark the action as done when the server answers OK.
             */
            if (res.getStatusLine().getReasonPhrase().equalsIgnoreCase("OK")) {
                // Only the reason phrase is compared; the numeric status code is not read.
                this.delete = true;
            }

        } catch (Exception e) {
            log.exception(e, "threadId[%s] Exception in inserting user for tenant[%s] userEmail[%s]",
                    Thread.currentThread().getName(), tenant.getName(), this.getEmail());
        }

    }

    /**
     * Posts the current id and the joined groupList to the tenant's user-profile groups path. Like
     * the user post, it sets delete on an OK reason phrase and only logs exceptions.
     */
    void addUserProfileGroupToSoCoCare() {

        try {

            HTTPConnection httpConn = new HTTPConnection();

            String url = Keys.SCC_SERVER_PATH + "/tenants/" + tenant.getName() + "/userProfile_groups_five9";

            List<NameValuePair> params = new ArrayList<>(4);

            params.add(new BasicNameValuePair("five9partitionId", String.valueOf(tenant.getPartition_id())));
            params.add(new BasicNameValuePair("five9domainId", String.valueOf(tenant.getDomain_id())));
            params.add(new BasicNameValuePair("five9id", String.valueOf(this.getId())));
            // An empty groupList is sent as {}, and a non-empty one as comma-joined ids.
            params.add(new BasicNameValuePair("groups", generateGroupsString()));

            HttpResponse res = httpConn.httpPost(url, params, null);

            log.debug("threadId[%s]   Response inserting userProfile_groups_five9: %s", Thread.currentThread().getName(), res);

            /**
             * Mark the action as done when the server answers OK.
             */
            if (res.getStatusLine().getReasonPhrase().equalsIgnoreCase("OK")) {
                this.delete = true;
            }

        } catch (Exception e) {
            log.exception(e, "threadId[%s] Exception in inserting userProfile_groups_five9 for tenant[%s] five9id[%s]",
                    Thread.currentThread().getName(), tenant.getName(), this.getId());
        }

    }

    /**
     * A non-empty list gives comma-separated ids without braces, for example [3, 7] gives "3,7",
     * while an empty list gives "{}". addGroup keeps duplicates, so [3, 3] gives "3,3".
     */
    private String generateGroupsString() {

        /**
         * No groups? Send "{}".
         */
        if (groupList.isEmpty()) {
            return "{}";
        }

        String lvRes = "";

        for (Long lvGroupId : groupList) {
            try {
                // The first id goes in without a leading comma, and each later id is preceded by
                // one.
                if (lvRes.isEmpty()) {
                    lvRes += String.valueOf(lvGroupId);
                } else {
                    lvRes += "," + String.valueOf(lvGroupId);
                }
            } catch (Exception ex) {
            }
        }
        return lvRes;
    }

    /**
     * Posts a delete request for the current id. An id of 0 counts as done without any request.
     */
    private void deleteUser() {

        try {

            if (this.getId() == 0) {
                log.debug(" invalid user id (0). return");
                // Marking delete makes executeAction report the action done even though nothing
                // was sent.
                this.delete = true;
                return;
            }

            HTTPConnection httpConn = new HTTPConnection();

            String url = Keys.SCC_SERVER_PATH + "/tenants/" + tenant.getName() + "/users_five9";

            List<NameValuePair> params = new ArrayList<>(4);

            params.add(new BasicNameValuePair("five9partitionId", String.valueOf(tenant.getPartition_id())));
            params.add(new BasicNameValuePair("five9domainId", String.valueOf(tenant.getDomain_id())));
            params.add(new BasicNameValuePair("five9id", String.valueOf(this.getId())));
            // This uses the same users path as the insert post; the delete field set to 1 is what
            // tells the two requests apart.
            params.add(new BasicNameValuePair("delete", "1"));

            HttpResponse res = httpConn.httpPost(url, params, null);

            log.debug("threadId[%s]   Response deleting user: %s", Thread.currentThread().getName(), res);

            /**
             * Mark the action as done when the server answers OK.
             */
            if (res.getStatusLine().getReasonPhrase().equalsIgnoreCase("OK")) {
                this.delete = true;
            }

        } catch (Exception e) {
            log.exception(e, "threadId[%s] Exception in deleting user %s for tenant[%s]",
                    Thread.currentThread().getName(), this.getId(), tenant.getName());
        }

    }

    /**
     *
     * @return the delete value, true when the action was completed
     */
    boolean executeAction(int action) {

        // Actions 1 and 2 are checked first, and any other number runs a load chosen by settings.
        // This method does not set delete itself; it returns delete as the chosen branch leaves
        // it.
        if (action == 1) {
            // delete the user
            deleteUser();
        } else if (action == 2) {
            // update the user avatar
            if (this.loadUserAvatar(false)) {
                // Only when an avatar URL was found, the user's record is loaded and posted with
                // it. Otherwise delete keeps its value and the action reports not done.
                this.loadUserSettingsInfoForThisUserV2();
            }
        } else if (settings) {
            /**
             * Fill the user values from the DB.
             */
            this.loadUserSettingsInfo();
        } else {
            // The single-user load reads the current id as a user id, posts the user if a row
            // matched, and then clears the object.
            this.loadUserSettingsInfoForThisUserV2();
        }

        return delete;
    }

}
