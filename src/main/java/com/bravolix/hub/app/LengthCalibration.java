/*
 * Walks one side's length calibration through steps 1 to 6. begin and advance move it forward,
 * sending a start command at step 2 and the expected length at step 4, and rollback steps back.
 * Step 6 is reached only when event 96 arrives while step 5 waits on the device. Each change is
 * announced with event 95.
 */
package com.bravolix.hub.app;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.util.PacketBuffer;

public class LengthCalibration extends BaseComponent {
	public int step;
	public int side;

	public LengthCalibration(WebaApp app, int side) {
		super(app);

		this.side = side;
		reset();
	}

	public void reset() {
		/* Update current step */
		step = 1;
	}

	@Override
	public void onEvent(IntBitSet types, Object data) {
		if (step == 5 && types.contains(96)) {
			step = 6;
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

		/* Update step */
		step = 2;

		/* Notify UI component */
		app.dispatch(new int[]{95});
	}

	public void advance() {
		switch (step) {
			case 2:
				if (app.service.eventListener.device != null) {
					// Command 0x2B carries only the side byte.
					app.service.eventListener.device.sendCommand((byte) 0x2B, new byte[]{ (byte) side });
				}
				step = 3;
				break;
			case 3:
				/* Update current step */
				step = 4;
				break;
			case 4: {
				// With no device the step stays at 4, yet the UI is still notified below.
				if (app.service.eventListener.device != null) {
					/* Prepare buffer: one side byte and a four byte length */
					byte[] packetData = new byte[5];
					PacketBuffer buffer = new PacketBuffer(packetData);

					/* Write current side */
					BinaryCodec.Writer.writeByte(buffer, (byte) side);

					/* Write current expected length */
					String storeKey = (side == 2) ? "calibration_length_l" : "calibration_length_r";
					// Side 2 reads calibration_length_l and any other side reads
					// calibration_length_r, with a default of 100. For example, side 2 with
					// nothing stored sends side byte 2 and then 100 as a four-byte unsigned value,
					// followed by command 16.
					int expectedLength = app.service.preferences.getInt(storeKey, 100);
					BinaryCodec.Writer.writeUnsignedInt(buffer, (long) expectedLength);

					/* Update length calibration */
					step = 5;
					app.service.eventListener.device.sendCommand(
							(byte) 44, packetData);
					app.service.eventListener.device.sendCommand(
							(side == 2) ? (byte) 16
										: (byte) 17);
				}
				break;
			}
		}
		/* Notify UI component */
		app.dispatch(new int[]{95});
	}

	public boolean rollback() {
		boolean update = false;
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
				case 6:
					step = 4;
					break;
			}
			app.dispatch(new int[]{95});
			update = true;
		}
		return update;
	}
}
