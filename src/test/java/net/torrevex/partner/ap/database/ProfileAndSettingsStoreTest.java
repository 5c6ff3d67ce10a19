package net.torrevex.partner.ap.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import net.torrevex.partner.ap.database.mappers.DBAccountsMapper;
import net.torrevex.partner.ap.model.AccountsModel;
import net.torrevex.partner.ap.model.SettingsModel;
import net.torrevex.partner.ap.model.TorrevexDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileAndSettingsStoreTest {

    @Test
    public void anEmptyStoreMeansFirstStart() {
        assertNull(ProfileStore.getInstance().getTorrevexData().getTorrevexId());
        assertEquals("", DBAccountsMapper.getInstance().getAccount().getCashewnutId());
        assertNull(new SettingsStore().getSettingsData());
    }

    @Test
    public void profileIsStoredThenItsPasswordAndSubscriptionChange() {
        ProfileStore store = ProfileStore.getInstance();
        store.insert(new TorrevexDataModel("Ann", "pw1", "ann@x.org", "ann@x.org", "555", "91", "IN", ""));
        TorrevexDataModel change = new TorrevexDataModel();
        change.setTorrevexId("ann@x.org");
        change.setPassword("pw2");
        store.updateTorrevexAccountPassword(change);
        change.setSubscriptionType("P");
        change.setSubscriptionStatus("Active");
        change.setEndDate("2030-01-01 00:00:00");
        store.updateSubscriptionData(change);

        TorrevexDataModel read = store.getTorrevexData();
        assertEquals("ann@x.org", read.getTorrevexId());
        assertEquals("Ann", read.getUsername());
        assertEquals("pw2", read.getPassword());
        assertEquals("Active", read.getSubscriptionStatus());
        assertEquals("2030-01-01 00:00:00", read.getEndDate());
    }

    @Test
    public void theNewestAccountRowIsTheAccount() {
        for (String id : new String[]{"old", "new"}) {
            AccountsModel account = new AccountsModel();
            account.setCashewnutId(id);
            DBAccountsMapper.getInstance().insert(account);
        }
        assertEquals("new", DBAccountsMapper.getInstance().getAccount().getCashewnutId());
    }

    @Test
    public void settingsAreSavedOnceAndReadBack() {
        SettingsStore store = new SettingsStore();
        SettingsModel settings = new SettingsModel();
        settings.setRememberStatus(1);
        settings.setLanguage("English");
        store.saveSettingsData(settings);
        settings.setRememberStatus(-1);
        settings.setPlaySound(3);
        store.saveSettingsData(settings);

        SettingsModel read = store.getSettingsData();
        assertEquals(-1, read.getRememberStatus());
        assertEquals(3, read.getPlaySound());
        assertEquals("English", read.getLanguage());
    }
}
