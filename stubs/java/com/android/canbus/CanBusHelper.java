package com.android.canbus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the tablet's CAN/GPIO/PWM SDK (a device, not rebuilt here). One bus serves the
 * whole process, whatever instance is used: {@link #receive} plays the machine's side of the bus,
 * {@link #sent} reads back the frames the tablet put on it.
 */
public class CanBusHelper {

    public interface CanBusCallback {
        void onIdError(int count);
        void onSetError();
        void onSendError();
        void onReceiveCanbusData(int ff, int rtr, int dlc, int id, int[] data);
    }

    /** A frame put on the bus. */
    public static final class Frame {
        public final int id;
        public final int dlc;
        public final int[] data;

        Frame(int id, int dlc, int[] data) {
            this.id = id;
            this.dlc = dlc;
            this.data = data;
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder(Integer.toHexString(id)).append(',').append(dlc).append(',');
            for (int i = 0; i < data.length; i++) s.append(i == 0 ? "" : " ").append(String.format("%02x", data[i]));
            return s.toString();
        }
    }

    private static final LinkedBlockingQueue<Frame> incoming = new LinkedBlockingQueue<>();
    private static final List<Frame> outgoing = new ArrayList<>();
    private static final Map<Integer, Integer> gpio = new HashMap<>();
    private static volatile int session;
    /** Last values given to setPWMSwitch and setPWM (type, duty cycle, frequency). */
    public static volatile int pwmSwitch;
    public static volatile int[] pwm = new int[3];

    /** The machine sends a frame; readCan hands it to its callback. */
    public static void receive(int id, int... data) {
        incoming.add(new Frame(id, data.length, data.clone()));
    }

    /** Frames sent so far, oldest first. */
    public static List<Frame> sent() {
        synchronized (outgoing) {
            return new ArrayList<>(outgoing);
        }
    }

    public static void clearSent() {
        synchronized (outgoing) {
            outgoing.clear();
        }
    }

    public int initialize(int canInterface, int serialBaudrate, int canbusBaudrate, boolean ext) {
        session++;
        return 0;
    }

    /** Blocks, handing each received frame to the callback, until uninitialize or a new initialize. */
    public void readCan(int canInterface, CanBusCallback callback) throws InterruptedException {
        int mine = session;
        while (mine == session) {
            Frame f = incoming.poll(20, TimeUnit.MILLISECONDS);
            if (f != null && callback != null) callback.onReceiveCanbusData(0, 0, f.dlc, f.id, f.data);
        }
    }

    public int sendFrame(int canInterface, int ff, int rtr, int dlc, int id, int[] data) {
        synchronized (outgoing) {
            outgoing.add(new Frame(id, dlc, Arrays.copyOf(data, data.length)));
        }
        return 0;
    }

    public String getVersion(int canInterface) {
        return "CanBusHelper stand-in, interface " + canInterface;
    }

    public int setGpioValue(int canInterface, int gpioNum, int value) {
        synchronized (gpio) {
            gpio.put(gpioNum, value);
        }
        return 0;
    }

    public String getGpioValue(int canInterface, int gpioNum) {
        synchronized (gpio) {
            return String.valueOf(gpio.getOrDefault(gpioNum, 0));
        }
    }

    public int setPWMSwitch(int canInterface, int pwmSwitch) {
        CanBusHelper.pwmSwitch = pwmSwitch;
        return 0;
    }

    public int setPWM(int canInterface, int pwmType, int dutyCycle, int frequency) {
        pwm = new int[] {pwmType, dutyCycle, frequency};
        return 0;
    }

    public int uninitialize(int canInterface) {
        session++;
        return 0;
    }
}
