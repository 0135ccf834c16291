/*
 * Drives two calibration wizards end to end under Robolectric against a simulated SensorHub,
 * checking both the screens and the commands and values the hub receives. Each test seeds shared
 * preferences with a saved hub and installs a hub that streams a fixed signal. It then opens the
 * wizard through the app's own navigation and connects the hub before any wizard step. The weight
 * test walks back a step, rejects a value and takes the loaded reading, then checks the stored
 * weight and the force slope. The length test runs one helper per side, and each side's
 * coefficient follows from the entered length and the pulled count.
 */
package com.bravolix.hub.calib;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.activities.ActivityCalibration;
import com.bravolix.hub.activities.ActivityCalibrationWizard;
import com.bravolix.hub.activities.CalibrationWizardFragment;
import com.bravolix.hub.activities.CalibrationWizardLeftFragment;
import com.bravolix.hub.activities.CalibrationWizardRightFragment;
import com.bravolix.hub.app.DeviceManager;
import com.bravolix.hub.app.stroke.LeftRightForceModel;
import com.bravolix.hub.app.stroke.OarForceModel;
import com.bravolix.hub.standin.BleDevices;
import com.bravolix.hub.standin.SensorHub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The weight wizard (ActivityCalibrationWizard) and the length wizard per side (ActivityCalibration, kayak). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class WizardTest {

    /**
     * Calib.phone() runs before every test, so each test starts from the same device setup.
     */
    @Before
    public void phone() throws Exception {
        Calib.phone();
    }

    /**
     * Both tests read the app's live calibration and session state through this device manager
     * rather than through the screens.
     */
    static DeviceManager dm() {
        return AppRun.app().service.eventListener;
    }

    /**
     * Reads the wizard's main prompt; the assertions compare it with the string resource the app
     * uses for each step.
     */
    static String message(Activity a) {
        return ((TextView) a.findViewById(R.id.tvMessage)).getText().toString();
    }

    @Test
    public void weightWizardFromTheSensorPage() throws Exception {
        Calib.prefs().edit().putString("curr_sensor_bt_name_opm", "OarPowerMeter12345")
                .putString("curr_sensor_bt_address_opm", "C0:FF:EE:00:12:34").commit();
        // The hub's first streamed value starts at 100; the loaded signal later moves it to 350,
        // and the slope check relies on that rise.
        SensorHub hub = BleDevices.installHub(80, "OarPowerMeter12345", "C0:FF:EE:00:12:34", Calib.signal(100, 509, 509, 509));
        Activity main = AppRun.start();
        Activity page = AppRun.category(Calib.settings(main), 1);
        Calib.clickPref(page, "pref_key_calibration");
        // follow returns the activity the page has just started, here the weight wizard.
        Activity wizard = AppRun.follow(page);
        assertTrue(wizard instanceof ActivityCalibrationWizard);
        // The hub is connected before any assertion, since the oar-type question is checked only
        // once the hub is linked.
        Calib.connect(wizard, "OarPowerMeter12345");
        assertEquals(wizard.getString(R.string.SelectOarType), message(wizard));
        assertTrue("the hub's sweep oar", ((ActivityCalibrationWizard) wizard).sweepButton.isChecked());

        AppRun.tap(wizard, "Scull");
        AppRun.tap(wizard, "NEXT");
        // The oar type reaches the hub after NEXT leaves the oar-type step, so the test waits for
        // hub.oarType to become 2 rather than checking at once.
        assertTrue(AppRun.waitFor(() -> hub.oarType == 2, 2000));
        assertEquals(wizard.getString(R.string.CalibMsgWeight0), message(wizard));
        // Back must step one page back rather than finish the activity; the NEXT that follows
        // re-enters the weight step.
        wizard.onBackPressed();
        assertFalse("back steps the wizard back", wizard.isFinishing());
        assertEquals(wizard.getString(R.string.SelectOarType), message(wizard));
        AppRun.tap(wizard, "NEXT");
        AppRun.tap(wizard, "NEXT"); // unloaded: 43
        assertTrue("the unloaded reading is taken before the load goes on", AppRun.waitFor(() -> hub.commands().contains(43), 2000));
        TextView weight = (TextView) wizard.findViewById(R.id.etValue);
        // The weight field opens with 20 as its default value.
        assertEquals("20", weight.getText().toString());
        weight.setText("5");
        AppRun.tap(wizard, "NEXT");
        // 5 lies below the accepted range of 10 to 100, so NEXT shows the range message and the
        // wizard stays at step 4.
        assertEquals(wizard.getString(R.string.CalibWeightInvalid, "10", "100"), Calib.message());
        assertEquals(4, dm().weightCalibration.step);
        Calib.dialog().dismiss();
        AppRun.tap(wizard, "NEXT");        // the same message again, this time closed with its OK
        Calib.press(R.id.buNegative);
        // Closing the message with its button must not start another activity; follow returns null
        // when nothing was started.
        assertNull("OK opens no connection check", AppRun.follow(wizard));
        assertEquals(4, dm().weightCalibration.step);
        weight.setText("25");
        AppRun.tap(wizard, "NEXT");
        assertEquals(wizard.getString(R.string.CalibMsgWeight, "25"), message(wizard));

        // Streaming the loaded signal and waiting for phase 350 makes sure the app holds the
        // loaded reading before NEXT sends it.
        hub.stream(Calib.signal(350, 509, 509, 509));
        assertTrue(AppRun.waitFor(() -> dm().sessionState.phase == 350, 3000));
        AppRun.tap(wizard, "NEXT"); // 44 [25 kg], then 16
        assertTrue(AppRun.waitFor(() -> wizard.getString(R.string.CalibWeightSuccessful).equals(message(wizard)), 3000));
        // The entered 25 kg must reach both the hub and the saved preference.
        assertEquals(25f, hub.weightKg, 0);
        // The check after this expects the slope 25 × 9.81 / 250 ≈ 0.9810, where 250 is the rise
        // of the first signal value from 100 to 350. The slope must be in the model and printed to
        // four places on screen.
        assertEquals(25f, Calib.prefs().getFloat("calibration_weight", 0), 0);
        // the message shows on the ack of 44; the slope comes with the hub's answer to 16
        assertTrue(AppRun.waitFor(() -> Math.abs(25 * 9.81f / 250 - ((OarForceModel) dm().device.profile).forceSlope) < 1e-6f
                && AppRun.shows(wizard, String.format("%.4f", 25 * 9.81f / 250)), 3000));
        AppRun.screenshot(wizard, "calib_weight_wizard");
        // FINISH ends the wizard with RESULT_OK for the screen that opened it.
        AppRun.tap(wizard, "FINISH");
        assertTrue(AppRun.waitFor(wizard::isFinishing, 2000));
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
    }

    /**
     * Finds the side's fragment among those the activity's fragment manager holds. It fails the
     * test if that page has not been created yet, which is why each caller sets the pager page and
     * idles first.
     */
    CalibrationWizardFragment side(FragmentActivity calib, Class<?> c) {
        for (Fragment f : calib.getSupportFragmentManager().getFragments())
            if (c.isInstance(f))
                return (CalibrationWizardFragment) f;
        throw new AssertionError("no " + c.getSimpleName());
    }

    /** One side's run: NEXT (43), the length, NEXT, the pulled count, NEXT (44, then 16 or 17). */
    void lengthRun(CalibrationWizardFragment side, SensorHub hub, String length, int v1, int v3) throws Exception {
        // Each side must start at its first length prompt; the first NEXT then asks the hub for
        // the unloaded reading.
        assertEquals(side.getString(R.string.CalibMsgLength0), side.messageView.getText().toString());
        side.nextButton.performClick();
        // idle runs pending main-looper work, so the click's effects and the hub's reply land
        // before the length is typed.
        AppRun.idle();
        side.valueInput.setText(length);
        side.nextButton.performClick();
        AppRun.idle();
        assertEquals(side.getString(R.string.CalibMsgLength, length), side.messageView.getText().toString());
        // Only the second or the fourth signal value changes, so one side's pulled count rises
        // while the other stays at zero.
        hub.stream(Calib.signal(300, v1, 300, v3));
        // progress and sampleIndex follow the second and fourth signal values here; waiting on
        // both keeps the final NEXT from sending a stale count.
        assertTrue(AppRun.waitFor(() -> dm().sessionState.progress == v1 && dm().sessionState.sampleIndex == v3, 3000));
        side.nextButton.performClick();
        assertTrue(AppRun.waitFor(() -> side.getString(R.string.CalibSuccessful).equals(side.messageView.getText().toString()), 3000));
        // The entered length reaches the hub as the parsed integer.
        assertEquals(Integer.parseInt(length), hub.lengthMm);
    }

    @Test
    public void lengthWizardPerSideOnTheKayakCalibration() throws Exception {
        // Device mode 1 with type 81 selects the kayak calibration, whose pager holds the left and
        // right length pages.
        Calib.prefs().edit().putInt("device_type_mode", 1).putInt("device_type", 81).commit();
        // The unloaded signal has 0 in both pulled positions, so each side's count starts at zero.
        SensorHub hub = BleDevices.installHub(81, "WebaDevice123456", "C0:FF:EE:00:81:01", Calib.signal(300, 0, 300, 0));
        Activity main = AppRun.start();
        Calib.toggleCalibMode(main);
        AppRun.tile(main, R.string.START);
        Activity calib = AppRun.follow(main);
        assertTrue(calib instanceof ActivityCalibration);
        Calib.connect(calib, "WebaDevice123456");
        ViewPager pager = (ViewPager) calib.findViewById(R.id.vpViewPager);

        // Page 2 holds the left wizard; its fragment can be looked up only after the pager has
        // settled.
        pager.setCurrentItem(2);
        AppRun.idle();
        CalibrationWizardFragment left = side((FragmentActivity) calib, CalibrationWizardLeftFragment.class);
        // Left side: 120 over a pulled count of 600 gives the coefficient 0.2 checked below.
        lengthRun(left, hub, "120", 600, 0);
        assertEquals(120, Calib.prefs().getInt("calibration_length_l", 0));
        assertEquals(0.2f, ((LeftRightForceModel) dm().device.profile).distCoefL, 1e-6f);
        // The coefficient must also show on the left page as "0.2".
        assertTrue(AppRun.visibleTexts(left.getView()).contains("0.2"));
        AppRun.screenshot(calib, "calib_length_left");

        pager.setCurrentItem(3);
        AppRun.idle();
        CalibrationWizardFragment right = side((FragmentActivity) calib, CalibrationWizardRightFragment.class);
        // Right side: 200 over a pulled count of 800 gives the coefficient 0.25.
        lengthRun(right, hub, "200", 0, 800);
        assertEquals(200, Calib.prefs().getInt("calibration_length_r", 0));
        assertEquals(0.25f, ((LeftRightForceModel) dm().device.profile).distCoefR, 1e-6f);
        right.nextButton.performClick(); // FINISH starts the side over
        AppRun.idle();
        // After FINISH the right page shows its first prompt again, ready for another run.
        assertEquals(side((FragmentActivity) calib, CalibrationWizardRightFragment.class).getString(R.string.CalibMsgLength0),
                right.messageView.getText().toString());
    }
}
