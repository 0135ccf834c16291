/*
 * Walks the weight calibration through steps 1 to 7. begin and advance move it forward: step 3
 * sends command 0x2B and step 5 sends the expected weight. rollback steps back one. Event 96 at
 * step 6 finishes it at step 7, and that change, like the others, is announced with event 95.
 */
package com.bravolix.hub.app;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.util.PacketBuffer;

public class WeightCalibration extends BaseComponent {
	public int step;

	public WeightCalibration(WebaApp app) {
		super(app);
		reset();
	}

	public void reset() {
		/* Update current step */
		step = 1;
	}

	@Override
	public void onEvent(IntBitSet types, Object data) {
		if (step == 6 && types.contains(96)) {
			step = 7;
			new Thread() {
				@Override
				public void run() {
					app.dispatch(new int[]{95});
				}
			}.start();
		}
	}

	public void restart() {
		reset();
	}

	public void begin() {
		if (step != 1) return;

		/* Update current step */
		step = 2;

		/* Notify UI component */
		app.dispatch(new int[]{95});
	}

	public void advance() {
		switch (step) {
			case 2:
				/* Update current step */
				step = 3;
				break;
			case 3:
				if (app.service.eventListener.device != null) {
					app.service.eventListener.device.sendCommand((byte) 0x2B);
				}
				step = 4;
				break;
			case 4:
				/* Update current step */
				step = 5;
				break;
			case 5: {
				if (app.service.eventListener.device != null) {
					/* Write expected weight */
					byte[] packetData = new byte[4];
					PacketBuffer buffer = new PacketBuffer(packetData);
					// The four-byte float comes from calibration_weight, default 20. It is
					// followed by command 0x10 whose one byte is the av2_signal setting, default
					// 6.
					float expectedWeight = app.service.preferences.getFloat("calibration_weight", 20f);
					BinaryCodec.Writer.writeFloat(buffer, expectedWeight);
					step = 6;
					app.service.eventListener.device.sendCommand((byte) 0x2C, packetData);
					app.service.eventListener.device.sendCommand((byte) 0x10, new byte[]{ (byte) app.service.preferences.getInt("av2_signal", 6) });
				}
				break;
			}
		}
		app.dispatch(new int[]{95});
	}

	public boolean rollback() {
		boolean update = false;
		// Leaving step 2 returns false and sends no notification. Any other step dispatches 95 and
		// returns true, and steps 6 and 7 both fall back to 5.
		if (step == 2) {
			step = 1;
		}
		else {
			switch (step) {
				case 3:
					step = 2;
					break;
				case 4:
					step = 3;
					break;
				case 5:
					step = 4;
					break;
				case 6:
				case 7:
					step = 5;
					break;
			}
			app.dispatch(new int[]{95});
			update = true;
		}
		return update;
	}
}
