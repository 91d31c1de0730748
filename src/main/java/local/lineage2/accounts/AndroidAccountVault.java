/*
 * Connects AccountVaultStore to Android storage. The AES key lives in the Android Keystore under a
 * fixed alias, and the encrypted blob lives in an AtomicFile under the no-backup files directory.
 * Every public method is synchronized and delegates to the store. snapshot turns the account list
 * into JSON without passwords and turns any failure into a status string. characters parses one
 * world's character metadata from JSON before handing it to the store.
 */
package local.lineage2.accounts;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AndroidAccountVault {
	private static final String ALIAS = "l2sphere-account-vault-aes-gcm-v1";
	private final AccountVaultStore store;

	public AndroidAccountVault(Context context) throws Exception {
		Context base = context.getApplicationContext();
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		File directory = new File(base.getNoBackupFilesDir(), "account-vault");
		if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Vault unavailable");
		AtomicFile file = new AtomicFile(new File(directory, "accounts-v1.bin"));
		store = new AccountVaultStore(new AccountVaultStore.Keys() {
			@Override
			public SecretKey existing() throws Exception {
				// A missing alias returns null, so the store generates a key on its first write.
				return keyStore.containsAlias(ALIAS) ? (SecretKey) keyStore.getKey(ALIAS, null) : null;
			}

			@Override
			public SecretKey create() throws Exception {
				KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
				// Randomized encryption is required, so the store's write must let the cipher
				// generate the IV rather than supply one.
				generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
					.setRandomizedEncryptionRequired(true).setUserAuthenticationRequired(false).build());
				return generator.generateKey();
			}

			@Override
			public void delete() throws Exception {
				keyStore.deleteEntry(ALIAS);
			}
		}, new AccountVaultStore.Storage() {
			@Override
			public byte[] read() throws IOException {
				// The 256 KiB cap is applied to the reported file size and again while copying, in
				// case the file grows during the read.
				try (FileInputStream input = file.openRead()) {
					if (input.getChannel().size() > 256 * 1024) throw new IOException("Vault size");
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int read; (read = input.read(buffer)) != -1;) {
						bytes.write(buffer, 0, read);
						if (bytes.size() > 256 * 1024) throw new IOException("Vault size");
					}
					Arrays.fill(buffer, (byte) 0);
					return bytes.toByteArray();
				} catch (FileNotFoundException e) {
					if (file.getBaseFile().exists() || new File(file.getBaseFile().getPath() + ".bak").exists()
						|| new File(file.getBaseFile().getPath() + ".new").exists()) throw new IOException("Vault unreadable");
					return null;
				}
			}

			@Override
			public void replace(byte[] encoded) throws IOException {
				FileOutputStream output = null; boolean finished = false;
				try {
					output = file.startWrite(); output.write(encoded); output.getFD().sync();
					file.finishWrite(output); finished = true;
					byte[] verified = file.readFully();
					try {
						if (!MessageDigest.isEqual(encoded, verified)) throw new IOException("Vault write verification failed");
					} finally { Arrays.fill(verified, (byte) 0); }
				} catch (IOException | RuntimeException e) {
					if (output != null && !finished) file.failWrite(output); throw e;
				}
			}

			@Override
			public void delete() throws IOException {
				// Throws if the base file survives, which stops reset before it deletes the key.
				file.delete();
				if (file.getBaseFile().exists()) throw new IOException("Vault deletion failed");
			}
		});
	}

	/**
	 * Returns JSON with status and accounts. Status is ready on success, the Unavailable reason
	 * for store failures, or unavailable for any other exception, and on failure accounts is an
	 * empty array.
	 */
	public synchronized String snapshot() {
		JSONObject object = new JSONObject(); JSONArray accounts = new JSONArray();
		try {
			for (AccountVaultStore.Account account : store.list()) {
				JSONObject item = new JSONObject(); JSONArray characters = new JSONArray();
				item.put("id", account.id); item.put("endpoint", account.endpoint); item.put("login", account.login);
				for (AccountVaultStore.Character character : account.characters) {
					JSONObject metadata = new JSONObject(); metadata.put("world", character.world);
					metadata.put("objectId", character.objectId); metadata.put("slot", character.slot);
					metadata.put("level", character.level); metadata.put("name", character.name); characters.put(metadata);
				}
				item.put("characters", characters); accounts.put(item);
			}
			object.put("status", "ready"); object.put("accounts", accounts);
		} catch (Exception exception) {
			try { object.put("status", exception instanceof AccountVaultStore.Unavailable ? ((AccountVaultStore.Unavailable) exception).reason : "unavailable"); object.put("accounts", new JSONArray()); } catch (JSONException ignored) {}
		}
		return object.toString();
	}

	// Credentials are returned only for the account's exact stored endpoint.
	public synchronized String password(String id, String endpoint) throws Exception { return store.credential(id, endpoint); }
	public synchronized String saveVerified(String endpoint, String login, String password) throws Exception { return store.saveVerified(endpoint, login, password); }
	/**
	 * Expects an object whose characters array has at most 7 entries, each with objectId, slot,
	 * level and name. World comes from the argument, and each Character constructor range-checks
	 * its entry before the store is called.
	 */
	public synchronized void characters(String id, int world, String charactersJson) throws Exception {
		if (charactersJson.length() > 8192) throw new IllegalArgumentException("Metadata limit");
		JSONArray array = new JSONObject(charactersJson).getJSONArray("characters");
		if (array.length() > 7) throw new IllegalArgumentException("Metadata limit");
		List<AccountVaultStore.Character> characters = new ArrayList<>();
		for (int index = 0; index < array.length(); ++index) {
			JSONObject object = array.getJSONObject(index);
			characters.add(new AccountVaultStore.Character(world, object.getInt("objectId"), object.getInt("slot"), object.getInt("level"), object.getString("name")));
		}
		store.characters(id, world, characters);
	}
	public synchronized void delete(String id) throws Exception { store.delete(id); }
	public synchronized void reset() throws Exception { store.reset(); }
}
