/*
 * Checks sign-in, session check and logout against the local test server, including what lands in
 * the local User table and the in-process user info. A session the server no longer knows must
 * sign in again from the saved user and receive a new token.
 */
package data;

import static org.junit.Assert.*;

import au.lorronia.EMLocalRequest;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class SessionTest extends ServerTest
{
	@Test
	public void signInCheckSessionAndLogOut()
	{
		SignIn();
		List<HashMap<String, String>> saved = EMLocalRequest._Load("User", "*");
		assertEquals("7", saved.get(0).get("idUser"));
		assertEquals("demo", saved.get(0).get("user"));
		// CheckSession answers a Byte: 1 for a live session and 0 after logout. That is why the
		// expected value is cast to byte.
		assertEquals((byte) 1, Call(h -> GeneralInfo._CheckSession("push-key", "imei-1", h))[1]);

		assertEquals("1", Call(GeneralInfo::_Logout)[1]);
		assertNull(GeneralInfo._GetUserInfo());
		assertNull(EMLocalRequest._Load("User", "*"));
		assertEquals((byte) 0, Call(h -> GeneralInfo._CheckSession("push-key", "imei-1", h))[1]);
	}

	@Test
	public void wrongPasswordAnswersZeroAndSavesNothing()
	{
		Object[] res = Call(h -> GeneralInfo._LoginUserV2("demo", "bad", "push-key", "imei-1", true, h));
		assertEquals((byte) 0, res[1]);
		assertNull(GeneralInfo._GetUserInfo());
		assertNull(EMLocalRequest._Load("User", "*"));
	}

	@Test
	public void endedSessionSignsInAgainWithTheSavedUser()
	{
		SignIn();
		HashMap<String, String> user = GeneralInfo._GetUserInfo();
		String firstToken = user.get("Token");
		// The session ends on the server (another device logged this one out).
		server.Stop();
		// A new server replaces the old one and has never seen the first token. The restart also
		// clears the cached user info.
		startServerQuietly();
		user.put("Token", firstToken);
		assertEquals((byte) 1, Call(h -> GeneralInfo._CheckSession("push-key", "imei-1", h))[1]);
		assertNotEquals(firstToken, GeneralInfo._GetUserInfo().get("Token"));
	}

	private void startServerQuietly()
	{
		try { startServer(); } catch (Exception e) { throw new AssertionError(e); }
	}
}
