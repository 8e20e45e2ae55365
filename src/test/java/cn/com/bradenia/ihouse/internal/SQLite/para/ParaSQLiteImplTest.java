/*
 * Checks ParaSQLiteImpl against the para.db shipped in the app's assets, copied over the database
 * path first. The shipped admin account must have privilege 0 and the password bytes of admin123,
 * and gid must be four bytes. Inserting that same account again must fail with SQLiteException
 * "record repeat".
 */
package cn.com.bradenia.ihouse.internal.SQLite.para;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import cn.com.bradenia.ihouse.SQLite.Account;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParaSQLiteImplTest {

	@Test
	public void shippedAccountsAreFoundAndARepeatedNameIsRefused() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		File f = ctx.getDatabasePath("para.db");
		// Files.copy does not create parent directories, so the databases directory has to exist
		// before the copy.
		f.getParentFile().mkdirs();
		try (InputStream is = ctx.getAssets().open("para.db")) {
			// REPLACE_EXISTING lets the asset overwrite a database already at that path.
			Files.copy(is, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		ParaSQLiteImpl para = new ParaSQLiteImpl(ctx);

		Account admin = para.searchAccount("admin");
		assertEquals(0, admin._granted_privilege);
		assertArrayEquals("admin123".getBytes(), admin._passwd);
		assertEquals(4, para.getValue("gid").length);

		try {
			para.insertAccount(admin);
			fail("a second row for admin");
		} catch (SQLiteException e) {
			assertEquals("record repeat", e.getMessage());
		}
		para.close();
	}
}
