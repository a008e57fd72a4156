// Stand-in for the earbuds' SDK, written for this app: it acts as a pair of earbuds.
package com.airoha.sdk;

import com.airoha.sdk.api.device.AirohaDevice;
import com.airoha.sdk.api.message.AirohaEQPayload;
import com.airoha.sdk.api.message.AirohaEQSettings;
import com.airoha.sdk.api.utils.AudioChannel;
import com.airoha.sdk.api.utils.ConnectionProtocol;
import com.airoha.sdk.api.utils.DeviceRole;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The state of a pair of earbuds: left is the master, right the slave. Tests may set the battery
 * levels and read back what the app wrote.
 */
public class Earbuds {
    /** Header of a custom command's response: type, response type, length, command id. */
    private static final byte[] HEADER = {0x05, 0x5B, 0x03, 0x00, (byte) 0xC0, 0x0F};
    /** Number of touch actions the earbuds know, numbered from 0. */
    private static final int ACTIONS = 11;

    private final AirohaDevice left = earbud(AudioChannel.STEREO_LEFT, DeviceRole.TWS_MASTER);
    private final AirohaDevice right = earbud(AudioChannel.STEREO_RIGHT, DeviceRole.TWS_SLAVE);
    private boolean autoPlayPause = true;
    private final LinkedList<AirohaEQSettings> eqSettings = new LinkedList<>();
    private int lastEQCategory;
    private AirohaEQPayload lastEQPayload;
    private boolean lastEQSavedToFw;
    /** Tap byte per action byte, for left (0) and right (1); 0 is no tap. */
    private final byte[][] touchKeys = new byte[2][ACTIONS];

    private static AirohaDevice earbud(AudioChannel channel, DeviceRole role) {
        AirohaDevice device = new AirohaDevice();
        device.setChannel(channel);
        device.setRole(role);
        device.setFirmwareVer("1.0.0");
        device.setDevicePid("0001");
        device.setDeviceVid("0001");
        device.setBatteryInfo(100);
        device.setPreferredProtocol(ConnectionProtocol.PROTOCOL_SPP);
        return device;
    }

    public synchronized void setBatteryLevel(AudioChannel channel, int level) {
        side(channel).setBatteryInfo(level);
    }

    public synchronized boolean isAutoPlayPauseOn() {
        return autoPlayPause;
    }

    /** Copies of the presets, with status 1 for the one that is on. */
    public synchronized LinkedList<AirohaEQSettings> getEQSettings() {
        LinkedList<AirohaEQSettings> copies = new LinkedList<>();
        for (AirohaEQSettings setting : eqSettings) {
            AirohaEQSettings copy = new AirohaEQSettings();
            copy.setCategoryId(setting.getCategoryId());
            copy.setStatus(setting.getStatus());
            copies.add(copy);
        }
        return copies;
    }

    public synchronized int getLastEQCategory() {
        return lastEQCategory;
    }

    public synchronized AirohaEQPayload getLastEQPayload() {
        return lastEQPayload;
    }

    public synchronized boolean isLastEQSavedToFw() {
        return lastEQSavedToFw;
    }

    /** Tap byte per action byte (the index) of one earbud. */
    public synchronized byte[] getTouchKeys(AudioChannel channel) {
        return touchKeys[channel == AudioChannel.STEREO_LEFT ? 0 : 1].clone();
    }

    synchronized void link(AirohaDevice device) {
        for (AirohaDevice side : new AirohaDevice[] {left, right}) {
            side.setDeviceName(device.getDeviceName());
            side.setDeviceMAC(device.getTargetAddr());
            side.setTargetAddr(device.getTargetAddr());
            side.setPreferredProtocol(device.getPreferredProtocol());
            side.setConnectable(true);
        }
    }

    /** Copies of both earbuds, left first. */
    synchronized LinkedList<AirohaDevice> devices() {
        LinkedList<AirohaDevice> copies = new LinkedList<>();
        for (AirohaDevice side : new AirohaDevice[] {left, right}) {
            AirohaDevice copy = new AirohaDevice();
            copy.setTargetAddr(side.getTargetAddr());
            copy.setDeviceName(side.getDeviceName());
            copy.setPreferredProtocol(side.getPreferredProtocol());
            copy.setDevicePid(side.getDevicePid());
            copy.setDeviceVid(side.getDeviceVid());
            copy.setDeviceMAC(side.getDeviceMAC());
            copy.setFirmwareVer(side.getFirmwareVer());
            copy.setBatteryInfo(side.getBatteryInfo());
            copy.setRole(side.getRole());
            copy.setConnectable(side.isConnectable());
            copy.setChannel(side.getChannel());
            copies.add(copy);
        }
        return copies;
    }

    synchronized void setAutoPlayPause(boolean on) {
        autoPlayPause = on;
    }

    synchronized void setEQ(int category, AirohaEQPayload payload, boolean saveToFw) {
        lastEQCategory = category;
        lastEQPayload = payload;
        lastEQSavedToFw = saveToFw;
        boolean off = category == 0x01 && payload == null;
        boolean known = false;
        for (AirohaEQSettings setting : eqSettings) {
            boolean on = !off && setting.getCategoryId() == category;
            setting.setStatus(on ? 1 : 0);
            known |= on;
        }
        if (!off && !known) {
            AirohaEQSettings setting = new AirohaEQSettings();
            setting.setCategoryId(category);
            setting.setStatus(1);
            eqSettings.add(setting);
        }
    }

    /**
     * A command of 3 bytes or more ends with action, left tap, right tap: both are stored and
     * one success response comes back. A shorter one reads the key map: one response per
     * earbud, the header, a status byte, the earbud (0 left, 1 right), then action/tap pairs.
     */
    synchronized List<byte[]> customCommand(byte[] command) {
        List<byte[]> replies = new ArrayList<>();
        int length = command.length;
        if (length >= 3) {
            int action = command[length - 3];
            if (action < 0 || action >= ACTIONS) {
                return replies;
            }
            touchKeys[0][action] = command[length - 2];
            touchKeys[1][action] = command[length - 1];
            replies.add(response(1));
        } else {
            for (int earbud = 0; earbud < 2; earbud++) {
                byte[] reply = response(2 + 2 * ACTIONS);
                reply[HEADER.length + 1] = (byte) earbud;
                for (int action = 0; action < ACTIONS; action++) {
                    reply[HEADER.length + 2 + 2 * action] = (byte) action;
                    reply[HEADER.length + 3 + 2 * action] = touchKeys[earbud][action];
                }
                replies.add(reply);
            }
        }
        return replies;
    }

    /** The header, then a payload whose first byte, the status, is 0 (success). */
    private static byte[] response(int payloadLength) {
        byte[] reply = new byte[HEADER.length + payloadLength];
        System.arraycopy(HEADER, 0, reply, 0, HEADER.length);
        return reply;
    }

    private AirohaDevice side(AudioChannel channel) {
        return channel == AudioChannel.STEREO_LEFT ? left : right;
    }
}
