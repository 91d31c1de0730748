/*
 * Keeps a small list of login accounts as one AES-GCM encrypted blob. Each account has a password
 * and per-world character metadata, the blob is held by a pluggable Storage, and the key comes
 * from a pluggable Keys. Every public operation is synchronized and starts with load, which reads,
 * authenticates and decodes the blob into a fresh mutable list. Mutating operations edit that list
 * and call write, which re-encodes it, encrypts it under a new cipher-chosen nonce and replaces
 * the whole blob. Decoding re-applies the length, count and uniqueness checks, so limits enforced
 * when saving also hold for anything read back.
 */
package local.lineage2.accounts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Private account index encrypted as one AES-GCM authenticated blob.
 *
 * <p>The stored layout is a four-byte magic, a 96-bit nonce, then the GCM ciphertext and tag.
 * All semantic validation happens on the authenticated plaintext, so a corrupt or forged
 * blob is rejected as a whole.</p>
 */
public final class AccountVaultStore {
	private static final int MAGIC = 0x4c324156;
	/**
	 * Checked twice: on the stored blob before decrypting in load, and on the encrypted result in
	 * write before it reaches storage.
	 */
	private static final int MAX_BYTES = 256 * 1024;
	/**
	 * Enforced on the stored count in decode. saveVerified applies it only after removing a
	 * matching account, so updating one of 20 stored accounts still succeeds.
	 */
	private static final int MAX_ACCOUNTS = 20;
	/**
	 * Applies to the total across all worlds of one account, not to one world.
	 */
	private static final int MAX_CHARACTERS = 56;
	/**
	 * Passed as associated data on both encrypt and decrypt, so a blob only authenticates with
	 * this exact string; it is not stored in the blob.
	 */
	private static final byte[] AAD = "L2Sphere private account vault v1".getBytes(StandardCharsets.US_ASCII);

	/**
	 * When existing returns null, load reports key_missing and write calls create instead.
	 */
	public interface Keys {
		SecretKey existing() throws Exception;
		SecretKey create() throws Exception;
		void delete() throws Exception;
	}

	/**
	 * When read returns null, load treats it as an empty account list.
	 */
	public interface Storage {
		byte[] read() throws IOException;
		void replace(byte[] encoded) throws IOException;
		void delete() throws IOException;
	}

	/**
	 * Immutable view of one account. The password is private, so only credential hands it out, and
	 * the character list is copied and wrapped read-only.
	 */
	public static final class Account {
		public final String id;
		public final String endpoint;
		public final String login;
		private final String password;

		public final List<Character> characters;

		Account(String id, String endpoint, String login, String password, List<Character> characters) {
			this.id = id;
			this.endpoint = endpoint;
			this.login = login;
			this.password = password;
			this.characters = Collections.unmodifiableList(new ArrayList<>(characters));
		}
	}

	/** Character metadata; object id and slot identify it within a world. */
	public static final class Character {
		public final int world;
		public final int objectId;
		public final int slot;
		public final int level;
		public final String name;

		/**
		 * The same checks run on decode, where a failure is caught in load and reported as
		 * corrupt. Ranges: world and level 1..255, slot 0..6, objectId positive, name non-null and
		 * at most 64 chars.
		 */
		public Character(int world, int objectId, int slot, int level, String name) {
			if (world < 1 || world > 0xff || objectId <= 0 || slot < 0 || slot >= 7
				|| level < 1 || level > 0xff || name == null || name.length() > 64) {
				throw new IllegalArgumentException("Invalid character metadata");
			}
			this.world = world;
			this.objectId = objectId;
			this.slot = slot;
			this.level = level;
			this.name = name;
		}
	}

	/** Every persisted failure has a fixed reason; JCA messages never select an action. */
	public static final class Unavailable extends IOException {
		/**
		 * Short code such as corrupt, key_missing, limit or account_missing;
		 * AndroidAccountVault.snapshot returns it as its status.
		 */
		public final String reason;

		Unavailable(String reason) { super(reason); this.reason = reason; }
	}

	private final Keys keys;
	private final Storage storage;

	public AccountVaultStore(Keys keys, Storage storage) {
		this.keys = keys;
		this.storage = storage;
	}

	/**
	 * Each call decrypts from storage again, so the result is a snapshot that later saves do not
	 * change.
	 */
	public synchronized List<Account> list() throws Exception {
		return Collections.unmodifiableList(load());
	}

	/**
	 * Both id and endpoint must match exactly; a known id under a different endpoint is reported
	 * as account_missing.
	 */
	public synchronized String credential(String id, String endpoint) throws Exception {
		for (Account account : load()) {
			if (account.id.equals(id) && account.endpoint.equals(endpoint)) return account.password;
		}
		throw new Unavailable("account_missing");
	}

	/**
	 * Upserts by endpoint plus case-insensitive login. A match keeps its id and characters, takes
	 * the new login spelling and password, and moves to the end of the list; otherwise a random
	 * UUID becomes the new id.
	 */
	public synchronized String saveVerified(String endpoint, String login, String password) throws Exception {
		text(endpoint, 260);
		text(login, 64);
		text(password, 16);
		List<Account> accounts = load();
		String id = UUID.randomUUID().toString();
		List<Character> characters = Collections.emptyList();
		for (Iterator<Account> current = accounts.iterator(); current.hasNext();) {
			Account account = current.next();
			if (account.endpoint.equals(endpoint) && account.login.equalsIgnoreCase(login)) {
				id = account.id;
				characters = account.characters;
				current.remove();
				break;
			}
		}
		if (accounts.size() >= MAX_ACCOUNTS) throw new Unavailable("limit");
		accounts.add(new Account(id, endpoint, login, password, characters));
		write(accounts);
		return id;
	}

	public synchronized void characters(String id, int world, List<Character> observed) throws Exception {
		// The observed list replaces this world's characters; other worlds are retained.
		if (world < 1 || world > 0xff || observed.size() > 7) throw new IllegalArgumentException("Invalid world metadata");
		List<Account> accounts = load();
		for (int index = 0; index < accounts.size(); ++index) {
			Account account = accounts.get(index);
			if (!account.id.equals(id)) continue;
			List<Character> merged = new ArrayList<>();
			for (Character existing : account.characters) if (existing.world != world) merged.add(existing);
			// Duplicates are checked only within the observed list, because this world's old
			// entries were already dropped; a character may therefore change slot between calls.
			Set<Integer> objectIds = new HashSet<>();
			Set<Integer> slots = new HashSet<>();
			for (Character character : observed) {
				// A malformed response must not partially replace private state.
				if (character.world != world || !objectIds.add(character.objectId) || !slots.add(character.slot)) {
					throw new IllegalArgumentException("Duplicate character metadata");
				}
				merged.add(character);
			}
			// Counts the kept characters from other worlds plus the new ones. For example, 50
			// elsewhere plus 7 observed gives 57, which fails with limit and leaves the stored
			// blob unchanged.
			if (merged.size() > MAX_CHARACTERS) throw new Unavailable("limit");
			accounts.set(index, new Account(account.id, account.endpoint, account.login, account.password, merged));
			write(accounts);
			return;
		}
		throw new Unavailable("account_missing");
	}

	/**
	 * An unknown id is a silent no-op and does not rewrite the blob.
	 */
	public synchronized void delete(String id) throws Exception {
		List<Account> accounts = load();
		for (Iterator<Account> current = accounts.iterator(); current.hasNext();) {
			if (current.next().id.equals(id)) {
				current.remove();
				write(accounts);
				return;
			}
		}
	}

	/**
	 * Afterwards load finds no blob and returns an empty list, and the next write creates a fresh
	 * key.
	 */
	public synchronized void reset() throws Exception {
		// Remove the file first so a key-deletion failure cannot leave readable data behind.
		storage.delete();
		keys.delete();
	}

	/**
	 * Bytes 4..15 are used as the 12-byte nonce, and everything from offset 16 is decrypted as
	 * ciphertext plus 128-bit tag. Tag mismatches, truncated reads and constructor range failures
	 * all become corrupt, so callers cannot tell which check failed.
	 */
	private List<Account> load() throws Exception {
		byte[] encoded = storage.read();
		if (encoded == null) return new ArrayList<>();
		// Rejected before the key is fetched, so a badly sized blob reports corrupt even when the
		// key is gone.
		if (encoded.length < 36 || encoded.length > MAX_BYTES) throw new Unavailable("corrupt");
		SecretKey key = keys.existing();
		if (key == null) throw new Unavailable("key_missing");
		byte[] plain = null;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(encoded));
			if (in.readInt() != MAGIC) throw new Unavailable("corrupt");
			byte[] nonce = new byte[12];
			in.readFully(nonce);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, nonce));
			cipher.updateAAD(AAD);
			plain = cipher.doFinal(encoded, 16, encoded.length - 16);
			return decode(plain);
		} catch (GeneralSecurityException | EOFException | IllegalArgumentException e) {
			throw new Unavailable("corrupt");
		} finally {
			if (plain != null) Arrays.fill(plain, (byte) 0);
			// The array returned by Storage.read is overwritten here as well, so storage must not
			// reuse it.
			Arrays.fill(encoded, (byte) 0);
		}
	}

	/**
	 * Initialises the cipher without parameters so that it picks the nonce, and rejects any nonce
	 * that is not 12 bytes. It then lays out a four-byte header, the nonce at 4..15 and the
	 * ciphertext with its tag from 16. The first write creates the key.
	 */
	private void write(List<Account> accounts) throws Exception {
		byte[] plain = encode(accounts);
		byte[] stored = null;
		try {
			SecretKey key = keys.existing();
			if (key == null) key = keys.create();
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			cipher.updateAAD(AAD);
			byte[] iv = cipher.getIV();
			if (iv.length != 12) throw new GeneralSecurityException("Unexpected GCM nonce");
			byte[] ciphertext = cipher.doFinal(plain);
			stored = new byte[4 + iv.length + ciphertext.length];
			stored[0] = 'L'; stored[1] = '2'; stored[2] = 'A'; stored[3] = 'V';
			System.arraycopy(iv, 0, stored, 4, iv.length);
			System.arraycopy(ciphertext, 0, stored, 16, ciphertext.length);
			Arrays.fill(ciphertext, (byte) 0);
			// Checked before replace, so an over-limit list never reaches storage and the previous
			// blob stays.
			if (stored.length > MAX_BYTES) throw new Unavailable("limit");
			storage.replace(stored);
		} finally {
			Arrays.fill(plain, (byte) 0);
			if (stored != null) Arrays.fill(stored, (byte) 0);
		}
	}

	/**
	 * Rejects null, empty, longer than max chars, or any ISO control character. Because newlines
	 * are rejected, the newline separator in decode's endpoint/login key cannot be ambiguous.
	 */
	private static void text(String value, int max) {
		if (value == null || value.isEmpty() || value.length() > max) throw new IllegalArgumentException("Invalid account field");
		for (int index = 0; index < value.length(); ++index) {
			if (java.lang.Character.isISOControl(value.charAt(index))) {
				throw new IllegalArgumentException("Invalid account field");
			}
		}
	}

	/**
	 * Layout: version int 1, account count, then per account four modified-UTF-8 strings and a
	 * character count, and per character four ints plus a name; decode reads fields in exactly
	 * this order.
	 */
	private static byte[] encode(List<Account> accounts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream writer = new DataOutputStream(bytes);
		writer.writeInt(1);
		writer.writeInt(accounts.size());
		for (Account account : accounts) {
			writer.writeUTF(account.id);
			writer.writeUTF(account.endpoint);
			writer.writeUTF(account.login);
			writer.writeUTF(account.password);
			writer.writeInt(account.characters.size());
			for (Character character : account.characters) {
				writer.writeInt(character.world);
				writer.writeInt(character.objectId);
				writer.writeInt(character.slot);
				writer.writeInt(character.level);
				writer.writeUTF(character.name);
			}
		}
		writer.flush();
		return bytes.toByteArray();
	}

	/**
	 * Rejects the whole blob on any of these: counts over the limits, a repeated id, a repeated
	 * endpoint with lower-cased login, or a repeated world:objectId or world:slot pair.
	 */
	private static List<Account> decode(byte[] encoded) throws IOException {
		DataInputStream reader = new DataInputStream(new ByteArrayInputStream(encoded));
		if (reader.readInt() != 1) throw new Unavailable("corrupt");
		int accountCount = reader.readInt();
		if (accountCount < 0 || accountCount > MAX_ACCOUNTS) throw new Unavailable("corrupt");
		List<Account> result = new ArrayList<>();
		Set<String> ids = new HashSet<>();
		Set<String> endpointLogins = new HashSet<>();
		for (int accountIndex = 0; accountIndex < accountCount; ++accountIndex) {
			String id = reader.readUTF();
			String endpoint = reader.readUTF();
			String login = reader.readUTF();
			String password = reader.readUTF();
			text(id, 36);
			text(endpoint, 260);
			text(login, 64);
			text(password, 16);
			if (!ids.add(id) || !endpointLogins.add(endpoint + '\n' + login.toLowerCase(Locale.ROOT))) throw new Unavailable("corrupt");
			int characterCount = reader.readInt();
			if (characterCount < 0 || characterCount > MAX_CHARACTERS) throw new Unavailable("corrupt");
			List<Character> characters = new ArrayList<>();
			Set<String> worldObjects = new HashSet<>();
			Set<String> worldSlots = new HashSet<>();
			for (int characterIndex = 0; characterIndex < characterCount; ++characterIndex) {
				Character character = new Character(reader.readInt(), reader.readInt(), reader.readInt(), reader.readInt(), reader.readUTF());
				// Keys include the world, so the same slot in two worlds (keys 1:0 and 2:0) is
				// allowed.
				String objectKey = character.world + ":" + character.objectId;
				String slotKey = character.world + ":" + character.slot;
				if (!worldObjects.add(objectKey) || !worldSlots.add(slotKey)) throw new Unavailable("corrupt");
				characters.add(character);
			}
			result.add(new Account(id, endpoint, login, password, characters));
		}
		// Any byte after the last account marks the blob corrupt.
		if (reader.read() != -1) throw new Unavailable("corrupt");
		return result;
	}
}
