/*
 * Exercises AndroidAccountVault with Robolectric's AndroidKeyStore and the vault's file in the
 * no-backup files directory. It covers saving, listing, password lookup, deleting and resetting
 * accounts, and the status or reason the vault reports when its key is gone, its file is damaged
 * or an account is unknown. expectReason runs a call that must throw AccountVaultStore.Unavailable
 * and compares the exception's reason field.
 */
package local.lineage2.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidAccountVaultTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void savesListsAndForgetsAccounts() throws Exception {
        AndroidAccountVault vault = new AndroidAccountVault(context);
        // The first save of a login returns the id that later calls use for the account.
        String first = vault.saveVerified("https://login.example/", "Alice", "secret1");
        String second = vault.saveVerified("https://login.example/", "bob", "secret2");
        // Logins compare without case for the same URL: "ALICE" returns alice's id, replaces her
        // password and becomes the login shown in the list.
        assertEquals(first, vault.saveVerified("https://login.example/", "ALICE", "secret3"));
        vault.characters(first, 2, "{\"characters\":[{\"objectId\":7,\"slot\":0,\"level\":40,\"name\":\"Aria\"}]}");

        // A second instance on the same context reads what the first one stored, so accounts
        // survive a reopen.
        AndroidAccountVault reopened = new AndroidAccountVault(context);
        JSONObject snapshot = new JSONObject(reopened.snapshot());
        assertEquals("ready", snapshot.getString("status"));
        JSONArray accounts = snapshot.getJSONArray("accounts");
        assertEquals(2, accounts.length());
        // The test expects bob's account first and alice's, the one saved and updated last,
        // second.
        assertEquals(second, accounts.getJSONObject(0).getString("id"));
        JSONObject alice = accounts.getJSONObject(1);
        assertEquals("ALICE", alice.getString("login"));
        // The snapshot never carries a password; only password() returns one, and only for a
        // matching id and URL.
        assertFalse(alice.has("password"));
        assertEquals("Aria", alice.getJSONArray("characters").getJSONObject(0).getString("name"));
        assertEquals("secret3", reopened.password(first, "https://login.example/"));

        reopened.delete(second);
        assertEquals(1, new JSONObject(reopened.snapshot()).getJSONArray("accounts").length());
        // reset empties the list and also removes the vault's keystore alias, as the last
        // assertion checks.
        reopened.reset();
        assertEquals("{\"status\":\"ready\",\"accounts\":[]}", reopened.snapshot());
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        assertFalse(keys.containsAlias("l2sphere-account-vault-aes-gcm-v1"));
    }

    @Test public void reportsCorruptMissingKeyAndUnknownAccount() throws Exception {
        AndroidAccountVault vault = new AndroidAccountVault(context);
        String id = vault.saveVerified("https://login.example/", "alice", "secret");
        // A known id asked for under a different URL is reported as missing, just like an unknown
        // id.
        expectReason("account_missing", () -> vault.password(id, "https://other.example/"));
        expectReason("account_missing", () -> vault.characters("no-such-id", 1, "{\"characters\":[]}"));

        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // Deleting the key under an open vault makes its snapshot report key_missing instead of
        // throwing.
        keys.deleteEntry("l2sphere-account-vault-aes-gcm-v1");
        assertEquals("key_missing", new JSONObject(vault.snapshot()).getString("status"));

        File file = new File(context.getNoBackupFilesDir(), "account-vault/accounts-v1.bin");
        // Eight bytes overwrite the stored blob; the snapshot then says corrupt and lists no
        // accounts.
        try (FileOutputStream output = new FileOutputStream(file)) { output.write(new byte[8]); }
        JSONObject snapshot = new JSONObject(vault.snapshot());
        assertEquals("corrupt", snapshot.getString("status"));
        assertEquals(0, snapshot.getJSONArray("accounts").length());
    }

    @Test public void aTamperedBlobIsCorrupt() throws Exception {
        AndroidAccountVault vault = new AndroidAccountVault(context);
        vault.saveVerified("https://login.example/", "alice", "secret");
        File file = new File(context.getNoBackupFilesDir(), "account-vault/accounts-v1.bin");
        byte[] blob = java.nio.file.Files.readAllBytes(file.toPath());
        // Flipping one bit of the last byte is enough for the vault to read the blob as corrupt,
        // and a later save is refused with the same reason.
        blob[blob.length - 1] ^= 1;
        java.nio.file.Files.write(file.toPath(), blob);
        assertEquals("corrupt", new JSONObject(vault.snapshot()).getString("status"));
        expectReason("corrupt", () -> vault.saveVerified("https://login.example/", "bob", "secret"));
    }

    interface Call { void run() throws Exception; }

    private static void expectReason(String reason, Call call) throws Exception {
        try {
            call.run();
            fail("expected " + reason);
        } catch (AccountVaultStore.Unavailable e) {
            assertEquals(reason, e.reason);
        }
    }
}
