package net.torrevex.partner.ap.database;

import net.torrevex.partner.ap.database.mappers.DBTorrevexDataMapper;
import net.torrevex.partner.ap.database.mappers.DBTorrevexUserDataMapper;
import net.torrevex.partner.ap.model.TorrevexDataModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store class for store Torrevex profile related data
 */
public class ProfileStore {

    /**
     * Indicate the "isProfileEnc" going to use for store profile data encryption
     * Default "isProfileEnc" set to true. for any earlier support it should need to
     * be set to false
     */
    private static boolean isProfileEnc = true;

    /**
     * Created on the first getInstance() call; later calls return the same object.
     */
    private static ProfileStore instance = null;

    /**
     * Get the instance of singleton class "ProfileStore"
     *
     * @return instance of singleton class; null in case of exception
     */
    public static ProfileStore getInstance() {
        if (instance == null) {
            try {
                instance = new ProfileStore();
            } catch (Exception e) {
                // On failure instance stays null, so this call returns null and the next call
                // tries again.
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Insert new record of TorrevexDataModel
     *
     * @param torrevexDataModel
     * @return result of the mapper insert; -1 on JSON error
     */
    public long insert(TorrevexDataModel torrevexDataModel) {
        // With isProfileEnc false the model goes to DBTorrevexDataMapper unchanged. With it true the
        // whole profile is serialized into one JSON string and stored through
        // DBTorrevexUserDataMapper under the Torrevex id.
        if (!isProfileEnc) {
            return DBTorrevexDataMapper.getInstance().insert(torrevexDataModel);
        } else {
            DBTorrevexUserDataMapper dbTorrevexUserDataMapper = DBTorrevexUserDataMapper.getInstance();
            // These keys must match the ones read in getTorrevexData and written by the update
            // methods, or stored values will not be read back. The Torrevex id is stored under
            // "record1".
            JSONObject jsonObject = new JSONObject();
            try {
                // A null getter value leaves the key out (org.json put with null removes the key).
                // getTorrevexData handles this with its has/isNull checks.
                jsonObject.put("username", torrevexDataModel.getUsername());
                jsonObject.put("password", torrevexDataModel.getPassword());
                jsonObject.put("record1", torrevexDataModel.getTorrevexId());
                jsonObject.put("email", torrevexDataModel.getEmail());
                jsonObject.put("mobilenumber", torrevexDataModel.getMobileNumber());
                jsonObject.put("countrycode", torrevexDataModel.getCountryCode());
                jsonObject.put("country_abbr", torrevexDataModel.getCountryAbbr());
                jsonObject.put("device_name", torrevexDataModel.getDeviceName());
                jsonObject.put("device_id", torrevexDataModel.getDeviceId());
                jsonObject.put("subscription_id", torrevexDataModel.getSubscriptionId());
                jsonObject.put("subscription_type", torrevexDataModel.getSubscriptionType());
                jsonObject.put("subscription_status", torrevexDataModel.getSubscriptionStatus());
                jsonObject.put("start_date", torrevexDataModel.getStartDate());
                jsonObject.put("end_date", torrevexDataModel.getEndDate());
                jsonObject.put("audi_video_feature", torrevexDataModel.getIsFeature());

                // The Torrevex id is passed both as the record key and inside the JSON.
                return dbTorrevexUserDataMapper.insert(
                        torrevexDataModel.getTorrevexId(), jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached only after a JSONException has been caught.
        return -1;
    }

    /**
     * Get the record of TorrevexDataModel
     *
     * @return TorrevexDataModel filled with the stored data
     */
    public TorrevexDataModel getTorrevexData() {
        if (!isProfileEnc) {
            return DBTorrevexDataMapper.getInstance().getTorrevexData();
        } else {
            TorrevexDataModel torrevexDataModel = new TorrevexDataModel();
            DBTorrevexUserDataMapper dbTorrevexUserDataMapper = DBTorrevexUserDataMapper.getInstance();
            String jsonAsString = dbTorrevexUserDataMapper.getTorrevexData();
            try {
                // A null or blank stored string skips parsing and leaves the model empty, which
                // triggers the migration from the old table below.
                if (jsonAsString != null && !jsonAsString.trim().equals("")) {
                    // Each field is set only when its key is present and not JSON null, so missing
                    // keys keep the model's defaults.
                    JSONObject jsonObject = new JSONObject(jsonAsString);

                    // get username
                    if (jsonObject.has("username") && !jsonObject.isNull("username"))
                        torrevexDataModel.setUsername(jsonObject.getString("username"));

                    // get password
                    if (jsonObject.has("password") && !jsonObject.isNull("password"))
                        torrevexDataModel.setPassword(jsonObject.getString("password"));

                    // get torrevex id
                    if (jsonObject.has("record1") && !jsonObject.isNull("record1"))
                        torrevexDataModel.setTorrevexId(jsonObject.getString("record1"));

                    // get email
                    if (jsonObject.has("email") && !jsonObject.isNull("email"))
                        torrevexDataModel.setEmail(jsonObject.getString("email"));

                    // get mobile number
                    if (jsonObject.has("mobilenumber") && !jsonObject.isNull("mobilenumber"))
                        torrevexDataModel.setMobileNumber(jsonObject.getString("mobilenumber"));

                    // get country code
                    if (jsonObject.has("countrycode") && !jsonObject.isNull("countrycode"))
                        torrevexDataModel.setCountryCode(jsonObject.getString("countrycode"));

                    // get country abbr
                    if (jsonObject.has("country_abbr") && !jsonObject.isNull("country_abbr"))
                        torrevexDataModel.setCountryAbbr(jsonObject.getString("country_abbr"));

                    // get device name
                    if (jsonObject.has("device_name") && !jsonObject.isNull("device_name"))
                        torrevexDataModel.setDeviceName(jsonObject.getString("device_name"));

                    // get device id
                    if (jsonObject.has("device_id") && !jsonObject.isNull("device_id"))
                        torrevexDataModel.setDeviceId(jsonObject.getString("device_id"));

                    // get subscription id
                    if (jsonObject.has("subscription_id") && !jsonObject.isNull("subscription_id"))
                        torrevexDataModel.setSubscriptionId(jsonObject.getString("subscription_id"));

                    // get subscription type
                    if (jsonObject.has("subscription_type") && !jsonObject.isNull("subscription_type"))
                        torrevexDataModel.setSubscriptionType(jsonObject.getString("subscription_type"));

                    // get subscription status
                    if (jsonObject.has("subscription_status") && !jsonObject.isNull("subscription_status"))
                        torrevexDataModel.setSubscriptionStatus(jsonObject.getString("subscription_status"));

                    // get start date
                    if (jsonObject.has("start_date") && !jsonObject.isNull("start_date"))
                        torrevexDataModel.setStartDate(jsonObject.getString("start_date"));

                    // get end date
                    if (jsonObject.has("end_date") && !jsonObject.isNull("end_date"))
                        torrevexDataModel.setEndDate(jsonObject.getString("end_date"));

                    // get feature enabled data
                    if (jsonObject.has("audi_video_feature") && !jsonObject.isNull("audi_video_feature"))
                        torrevexDataModel.setFeatureEnabled(jsonObject.getString("audi_video_feature"));
                }

                // check para: if no datafound; get record from old db
                if (torrevexDataModel == null ||
                        torrevexDataModel.getTorrevexId() == null ||
                        torrevexDataModel.getTorrevexId().trim().equals("")) {
                    // No Torrevex id in the new store: fall back to the old table. The record is
                    // copied with insert(), and the old rows are deleted only after the copy
                    // succeeds.
                    DBTorrevexDataMapper dbTorrevexDataMapper = DBTorrevexDataMapper.getInstance();
                    // Migration runs only while the old table still exists.
                    if (dbTorrevexDataMapper.isTableTorrevexDataExists()) {
                        // get saved record
                        torrevexDataModel = dbTorrevexDataMapper.getTorrevexData();
                        // An old record without a Torrevex id is returned as is but not copied. If
                        // the old mapper returns null, this method returns null.
                        if (torrevexDataModel != null &&
                                torrevexDataModel.getTorrevexId() != null &&
                                !torrevexDataModel.getTorrevexId().trim().equals("")) {

                            // save record to new db
                            long result = insert(torrevexDataModel);
                            // deleteAll runs only on a positive insert result, so a failed copy
                            // keeps the old data for the next call.
                            if (result > 0) {
                                // delete saved record
                                dbTorrevexDataMapper.deleteAll();
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A parse failure skips the migration check and returns whatever fields were set
                // before the error.
                e.printStackTrace();
            }
            return torrevexDataModel;
        }
    }

    /**
     * Update Torrevex data given by TorrevexDataModel
     *
     * @param torrevexDataModel
     * @return result of the mapper update; -1 on JSON error
     */
    public int updateTorrevexData(TorrevexDataModel torrevexDataModel) {
        if (!isProfileEnc) {
            return DBTorrevexDataMapper.getInstance().updateTorrevexData(torrevexDataModel);
        } else {
            DBTorrevexUserDataMapper dbTorrevexUserDataMapper = DBTorrevexUserDataMapper.getInstance();
            String jsonAsString = dbTorrevexUserDataMapper.getTorrevexData();

            try {
                // Read-modify-write: the current JSON is loaded so keys not touched here
                // (username, password, email, mobile number, country fields) are kept.
                JSONObject jsonObject = new JSONObject(jsonAsString);
                // A null value from the model removes that key from the stored JSON instead of
                // keeping the old value.
                jsonObject.put("device_name", torrevexDataModel.getDeviceName());
                jsonObject.put("device_id", torrevexDataModel.getDeviceId());
                jsonObject.put("subscription_id", torrevexDataModel.getSubscriptionId());
                jsonObject.put("subscription_type", torrevexDataModel.getSubscriptionType());
                jsonObject.put("subscription_status", torrevexDataModel.getSubscriptionStatus());
                jsonObject.put("start_date", torrevexDataModel.getStartDate());
                jsonObject.put("end_date", torrevexDataModel.getEndDate());
                jsonObject.put("audi_video_feature", torrevexDataModel.getIsFeature());

                // The record is addressed by the argument's Torrevex id, not by the "record1" value
                // just read.
                return dbTorrevexUserDataMapper.updateTorrevexData(
                        torrevexDataModel.getTorrevexId(), jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Update Torrevex account password given by TorrevexDataModel
     *
     * @param torrevexDataModel
     * @return result of the mapper update; -1 on JSON error
     */
    public int updateTorrevexAccountPassword(TorrevexDataModel torrevexDataModel) {
        if (!isProfileEnc) {
            return DBTorrevexDataMapper.getInstance().updateTorrevexAccountPassword(torrevexDataModel);
        } else {
            DBTorrevexUserDataMapper dbTorrevexUserDataMapper = DBTorrevexUserDataMapper.getInstance();
            String jsonAsString = dbTorrevexUserDataMapper.getTorrevexData();

            try {
                JSONObject jsonObject = new JSONObject(jsonAsString);
                // Only the password key is replaced. All other stored keys stay as loaded.
                jsonObject.put("password", torrevexDataModel.getPassword());

                return dbTorrevexUserDataMapper.updateTorrevexData(
                        torrevexDataModel.getTorrevexId(), jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Update Torrevex record subscription related data given by TorrevexDataModel
     *
     * @param torrevexDataModel
     * @return result of the mapper update; -1 on JSON error
     */
    public int updateSubscriptionData(TorrevexDataModel torrevexDataModel) {
        if (!isProfileEnc) {
            return DBTorrevexDataMapper.getInstance().updateSubscriptionData(torrevexDataModel);
        } else {
            DBTorrevexUserDataMapper dbTorrevexUserDataMapper = DBTorrevexUserDataMapper.getInstance();
            String jsonAsString = dbTorrevexUserDataMapper.getTorrevexData();

            try {
                // Same read-modify-write pattern. The device name and id are left unchanged.
                JSONObject jsonObject = new JSONObject(jsonAsString);
                jsonObject.put("subscription_type", torrevexDataModel.getSubscriptionType());
                jsonObject.put("subscription_status", torrevexDataModel.getSubscriptionStatus());
                jsonObject.put("start_date", torrevexDataModel.getStartDate());
                jsonObject.put("subscription_id", torrevexDataModel.getSubscriptionId());
                jsonObject.put("end_date", torrevexDataModel.getEndDate());
                jsonObject.put("audi_video_feature", torrevexDataModel.getIsFeature());
                return dbTorrevexUserDataMapper.updateTorrevexData(
                        torrevexDataModel.getTorrevexId(), jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Update Torrevex record data as "Torrevex profile data" given by TorrevexDataModel
     *
     * @param torrevexDataModel
     * @return result of the mapper update; -1 on JSON error
     */
    public int updateProfileData(TorrevexDataModel torrevexDataModel) {
        if (!isProfileEnc) {
            return DBTorrevexDataMapper.getInstance().updateSubscriptionData(torrevexDataModel);
        } else {
            DBTorrevexUserDataMapper dbTorrevexUserDataMapper = DBTorrevexUserDataMapper.getInstance();
            String jsonAsString = dbTorrevexUserDataMapper.getTorrevexData();

            try {
                JSONObject jsonObject = new JSONObject(jsonAsString);
                String username = torrevexDataModel.getUsername();
                // A null or blank username keeps the stored one.
                if (username != null && !username.trim().equals("")) {
                    jsonObject.put("username", username);
                }
                String mobileNumber = torrevexDataModel.getMobileNumber();
                // Country code and abbreviation are written only together with a non-blank mobile
                // number. A blank number leaves all three stored values untouched.
                if (mobileNumber != null && !mobileNumber.trim().equals("")) {
                    jsonObject.put("mobilenumber", torrevexDataModel.getMobileNumber());
                    // A null country code or abbreviation here removes that key.
                    jsonObject.put("countrycode", torrevexDataModel.getCountryCode());
                    jsonObject.put("country_abbr", torrevexDataModel.getCountryAbbr());
                }
                return dbTorrevexUserDataMapper.updateTorrevexData(
                        torrevexDataModel.getTorrevexId(), jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }
}
