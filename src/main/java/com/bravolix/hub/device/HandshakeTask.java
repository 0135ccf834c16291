/*
 * Polls a HubDevice to agree on a protocol: for mode categories 0 to 3 every poll sends the
 * handshake commands, and the replies update four flags. A reply that arrives when the other
 * needed flags are already set completes the task and relays that packet to the device; earlier
 * replies are relayed without completing. The owner must be a HubDevice, since its protocolVersion
 * is read and its sendCommand is used.
 */
package com.bravolix.hub.device;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.AppUtils;

/**
 * runs worker to :
 * 1.send connection command(s) to determine protocol to use
 * 2.set device listener to complete worker task
 * 3.marks device as connected
 */
public class HandshakeTask extends PollTask {

    public byte mode;

    public boolean signalled, seenHeader, waitingAck, gotReply;
    WebaApp app;

    public HandshakeTask(WebaApp app, BaseDevice owner) {
        // Four polls 3000 ms apart; if no reply completes the task, PollTask.markFinished reports
        // a failed connect.
        this(owner,4,3000/*ms*/);

        this.app=app;
        // The device_side preference picks 16 or 17, defaulting to 16.
        this.mode = (this.app.service.preferences.getBoolean("device_side",true) ?
                (byte) 16 : (byte) 17);

        this.seenHeader = true;
        // seenHeader is already true here, so signalled holds for any type other than 81, or for
        // type 81 while protocolVersion is below 24, which includes the initial -1.
        this.signalled =
                !owner.address.type.isType((byte) 81)
                || this.seenHeader && ((HubDevice) this.owner).protocolVersion < 24;
        this.waitingAck = false;
        this.gotReply = false;
    }

    public HandshakeTask(BaseDevice owner, int count, long interval/*ms*/) {
        super(owner,count,interval);
    }

    @Override
    public void onData(byte[] value, int offset, int length){
        // Shorter frames cannot hold the command byte at offset + 9 and are ignored.
        if( length >= 10 ) {
            //command byte follows the 8 byte header and the source byte
            switch (AppUtils.DeviceModes.typeCategory) {
                case 0:
                    switch(value[offset + 8 + 1]){
                        case 16:
                            if(seenHeader) { forward(value, offset, length); return; }
                            waitingAck = true;
                            break;
                        case 18:
                            if(waitingAck) { forward(value, offset, length); return; }
                            seenHeader = true;
                            break;
                        default:
                            return;
                    }
                    break;
                case 1: case 2: case 3:
                    switch(value[offset + 8 + 1]) {
                        case 45:
                            // Each command sets its own flag unless the other three are already
                            // set, in which case it completes the handshake; commands outside the
                            // list are dropped without being relayed.
                            if(seenHeader && waitingAck && gotReply) { forward(value, offset, length); return; }
                            signalled = true;
                            break;
                        case 16:
                            if(seenHeader && signalled && gotReply) { forward(value, offset, length); return; }
                            waitingAck = true;
                            break;
                        case 17:
                            if(seenHeader && signalled && waitingAck) { forward(value, offset, length); return; }
                            gotReply = true;
                            break;
                        case 18:
                            if(signalled && waitingAck && gotReply) { forward(value, offset, length); return; }
                            seenHeader = true;
                            // Command 18 is relayed here; with a protocol below 24 it also counts
                            // as the signal, and can then complete the handshake when the
                            // acknowledgement and reply flags are both set.
                            owner.onData(value, offset, length);
                            if(!signalled && ((HubDevice) owner).protocolVersion < 24) {
                                signalled = true;
                                if(waitingAck && gotReply) forward(value, offset, length);
                            }
                            return;
                        default:
                            return;
                    }
                    break;
                default:
                    return;
            }

            owner.onData(value, offset, length); //relay packet
        }
    }

    @Override
    public boolean isReady(BaseDevice d){

        HubDevice dev = (HubDevice)d;

        switch (AppUtils.DeviceModes.typeCategory) {

            case 0:
                // Mode category 0 sends command 16 with the av2_signal preference as a one-byte
                // value, default 6.
                dev.sendCommand((byte) 16, new byte[]{(byte) app.service.preferences.getInt("av2_signal", 6) });

                break;
            case 1: case 2: case 3:
                if(d.address.type.isType((byte) 81)) dev.sendCommand((byte) 45);
                dev.sendCommand((byte) 16);
                dev.sendCommand((byte) 17);
                break;
        }

        // Always false, so only a reply through onData can complete the task.
        return false;
    }

    public void forward(byte[] value, int offset, int length){
        complete();
        owner.onData(value, offset, length); //relay packet
    }
}
