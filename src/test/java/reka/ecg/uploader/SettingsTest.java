/*
 * Checks the settings screen PhyNotifiAct against the preferences held by the Common application.
 * Its spinner and toggles start from saved values, and changing them writes the preferences at
 * once, so a fresh screen reads them back. A second test drives the developer log through Common
 * directly, then turns it off from the screen and checks that three log files in the files
 * directory are removed.
 */
package reka.ecg.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Common app = (Common) RuntimeEnvironment.getApplication();

	@Test
	public void theServerAndThePhysicianNotificationAreLoadedAndSaved() throws Exception {
		// Paused and shown again without being stopped, as under a dialog, the screen still saves.
		PhyNotifiAct settings = Robolectric.buildActivity(PhyNotifiAct.class).setup().pause().resume().get();
		Spinner server = settings.findViewById(R.id.setServer_spinner);
		ToggleButton physician = settings.findViewById(R.id.toggleButton1);
		// On a first run the screen shows the first server, physician notification on and the
		// developer log off.
		assertEquals(0, server.getSelectedItemPosition());
		assertTrue(physician.isChecked());
		assertFalse(((ToggleButton) settings.findViewById(R.id.toggleButton2)).isChecked());

		server.setSelection(1);
		// The spinner's selection callback runs from the main looper, so the queue is drained
		// before the preference is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.readPrefBool("SetServer_Live"));
		physician.performClick();
		assertFalse(app.readPrefBool("PhysNotification"));
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.noteMsg).getVisibility());
		Host.tap(settings, R.string.home);
		assertEquals(MainActivity.class.getName(), Host.nextScreen(settings));

		// A screen built from scratch can only show position 1 and the toggle off if it reads them
		// from the saved preferences.
		settings = Robolectric.setupActivity(PhyNotifiAct.class);
		assertEquals(1, ((Spinner) settings.findViewById(R.id.setServer_spinner)).getSelectedItemPosition());
		assertFalse(((ToggleButton) settings.findViewById(R.id.toggleButton1)).isChecked());
	}

	@Test
	public void theDeveloperLogTakesDatedMessagesOnlyWhileOnAndTurningItOffDeletesTheLogFiles() throws Exception {
		File devLog = new File(app.getFilesDir(), "DevLogFile.txt");
		app.logNewMessage("while off");
		assertFalse(new String(Files.readAllBytes(devLog.toPath())).contains("while off"));

		app.writePrefBool("DevLogEnabled", true);
		app.logNewMessage("while on");
		String log = new String(Files.readAllBytes(devLog.toPath()), StandardCharsets.UTF_8);
		// The (?s) flag lets .* span earlier lines, and the log must end with a bracketed stamp of
		// day, month word, year and time, then the message on its own line.
		assertTrue(log, log.matches("(?s).*\\[\\d\\d \\w+ \\d{4} \\d\\d:\\d\\d:\\d\\d\\]\nwhile on\n"));

		File[] logs = { devLog, new File(app.getFilesDir(), "MyLog.txt"), new File(app.getFilesDir(), "MyDevLog.txt") };
		logs[1].createNewFile();
		logs[2].createNewFile();
		PhyNotifiAct settings = Robolectric.setupActivity(PhyNotifiAct.class);
		ToggleButton developerLog = settings.findViewById(R.id.toggleButton2);
		assertTrue(developerLog.isChecked());
		developerLog.performClick();
		assertFalse(app.isDevLogEnabled());
		for (File file : logs) {
			assertFalse(file.getName(), file.exists());
		}
	}
}
