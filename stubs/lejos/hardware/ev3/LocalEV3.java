package lejos.hardware.ev3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import lejos.hardware.Audio;
import lejos.hardware.Key;
import lejos.hardware.Keys;
import lejos.hardware.LED;
import lejos.hardware.LocalBTDevice;
import lejos.hardware.LocalWifiDevice;
import lejos.hardware.Power;
import lejos.hardware.lcd.Font;
import lejos.hardware.lcd.GraphicsLCD;
import lejos.hardware.lcd.TextLCD;
import lejos.hardware.motor.MotorRegulator;
import lejos.hardware.port.I2CPort;
import lejos.hardware.port.Port;
import lejos.hardware.port.TachoMotorPort;
import lejos.hardware.port.UARTPort;
import lejos.hardware.video.Video;

/**
 * Stand-in for the EV3 brick, for running the programs without a robot. leJOS finds it as the local brick.
 * 
 * It simulates the robot as the programs wire it: the claw motor on A, the left wheel on B and the right wheel
 * on C (wheels of 0.069 m diameter, 0.134 m apart), the gyro sensor on S2, the HiTechnic compass on S3 and the
 * ultrasonic sensor on S4. The robot starts in the centre of a square room and its pose follows the wheels.
 * Settings (system properties):
 * - ev3.room: the side of the room in metres (default 2.0)
 * - ev3.heading: the start heading in degrees clockwise from north (default 0)
 * Each line on standard input is one press of Enter; LED patterns and sounds are printed.
 */
public class LocalEV3 implements EV3 {

    public static final LocalEV3 ev3 = new LocalEV3();

    static final double WHEEL_DIAMETER = 0.069d;
    static final double WHEEL_SPACING = 0.134d;

    // the room and the robot's pose: metres east and north of the centre, degrees turned clockwise from north
    final double room = Double.parseDouble(System.getProperty("ev3.room", "2.0"));
    double x, y;
    double heading = Double.parseDouble(System.getProperty("ev3.heading", "0"));

    // motors
    final Motor clawMotor = new Motor();
    final Motor leftMotor = new Motor();
    final Motor rightMotor = new Motor();

    // a synchronisation holds this lock, and the motors that must complete their move at its end
    final ReentrantLock synchronization = new ReentrantLock();
    final List<Motor> waiting = new ArrayList<Motor>();

    final Buttons buttons = new Buttons();

    private LocalEV3() {
        // the pose follows the wheels, also while nothing is read
        Thread poseThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    move();
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException exception) {
                        return;
                    }
                }
            }
        });
        poseThread.setDaemon(true);
        poseThread.start();
    }

    public static EV3 get() {
        return ev3;
    }

    /**
     * moves the robot by what the wheels turned since the last move; it can't leave the room
     */
    synchronized void move() {
        double left = leftMotor.turned() * Math.PI * WHEEL_DIAMETER / 360;
        double right = rightMotor.turned() * Math.PI * WHEEL_DIAMETER / 360;
        double turn = Math.toDegrees((left - right) / WHEEL_SPACING);
        double direction = Math.toRadians(heading + turn / 2);
        double half = room / 2;
        x = Math.max(-half, Math.min(half, x + (left + right) / 2 * Math.sin(direction)));
        y = Math.max(-half, Math.min(half, y + (left + right) / 2 * Math.cos(direction)));
        heading += turn;
    }

    /**
     * answers the calls on a leJOS interface with the public method of the same name and parameters of the
     * target; all else throws UnsupportedOperationException
     */
    static <T> T as(Class<T> type, final Object target) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> {
                    try {
                        return target.getClass().getMethod(method.getName(), method.getParameterTypes())
                                .invoke(target, args);
                    } catch (NoSuchMethodException exception) {
                        throw new UnsupportedOperationException(method.getName());
                    } catch (InvocationTargetException exception) {
                        throw exception.getCause();
                    }
                }));
    }

    @Override
    public Port getPort(final String portName) {
        return as(Port.class, new Object() {

            public Object open(Class<?> type) {
                return as(type, "A".equals(portName) ? clawMotor : "B".equals(portName) ? leftMotor
                        : "C".equals(portName) ? rightMotor : "S2".equals(portName) ? new Gyro()
                        : "S3".equals(portName) ? new Compass() : new Ultrasonic());
            }
        });
    }

    @Override
    public Power getPower() {
        return as(Power.class, new Object() {

            // the battery reads a steady voltage
            public float getVoltage() {
                // The real brick reads its battery here; this stub always gives 8 volts.
                return 8.0f;
            }
        });
    }

    @Override
    public Audio getAudio() {
        return as(Audio.class, new Object() {

            public void systemSound(int sound) {
                // The real brick plays the sound; this stub only prints its name.
                System.out.println("Sound: " + new String[] { "beep", "double beep", "beep sequence up",
                        "beep sequence down", "buzz" }[sound]);
            }
        });
    }

    @Override
    public LED getLED() {
        return as(LED.class, new Object() {

            public void setPattern(int pattern) {
                // The real brick lights the LEDs; this stub only prints the pattern number.
                System.out.println("LED pattern: " + pattern);
            }
        });
    }

    @Override
    public Keys getKeys() {
        return as(Keys.class, buttons);
    }

    @Override
    public Key getKey(String name) {
        return as(Key.class, name);
    }

    @Override
    public Video getVideo() {
        throw new UnsupportedOperationException("getVideo");
    }

    @Override
    public TextLCD getTextLCD() {
        // leJOS returns the brick's text LCD here; this stub throws.
        throw new UnsupportedOperationException("getTextLCD");
    }

    @Override
    public TextLCD getTextLCD(Font font) {
        throw new UnsupportedOperationException("getTextLCD");
    }

    @Override
    public GraphicsLCD getGraphicsLCD() {
        throw new UnsupportedOperationException("getGraphicsLCD");
    }

    @Override
    public boolean isLocal() {
        // A real LocalEV3 answers true; this stub throws.
        throw new UnsupportedOperationException("isLocal");
    }

    @Override
    public String getType() {
        throw new UnsupportedOperationException("getType");
    }

    @Override
    public String getName() {
        throw new UnsupportedOperationException("getName");
    }

    @Override
    public LocalBTDevice getBluetoothDevice() {
        throw new UnsupportedOperationException("getBluetoothDevice");
    }

    @Override
    public LocalWifiDevice getWifiDevice() {
        throw new UnsupportedOperationException("getWifiDevice");
    }

    @Override
    public void setDefault() {
        throw new UnsupportedOperationException("setDefault");
    }

    /**
     * A simulated motor, as its port and its regulator: the tacho count moves at the commanded speed in real
     * time, toward the limit of the move or on without end.
     */
    public class Motor {

        // degrees, degrees/second
        double position;
        double speed;
        int limit;
        long since = System.nanoTime();
        // degrees turned that the pose has not followed yet
        double unmoved;

        synchronized double position() {
            long now = System.nanoTime();
            double next = position + speed * (now - since) / 1e9;
            if (speed != 0 && Math.abs(limit) != MotorRegulator.NO_LIMIT && (next - limit) * speed >= 0) {
                next = limit;
                speed = 0;
            }
            unmoved += next - position;
            position = next;
            since = now;
            return position;
        }

        synchronized double turned() {
            position();
            double turned = unmoved;
            unmoved = 0;
            return turned;
        }

        public MotorRegulator getRegulator() {
            return as(MotorRegulator.class, this);
        }

        /**
         * leJOS applies these control parameters to the motor; this stub ignores them.
         */
        public void setControlParamaters(int typ, float moveP, float moveI, float moveD, float holdP, float holdI,
                float holdD, int offset) {
        }

        public void synchronizeWith(MotorRegulator[] motors) {
            // the brick's synchronisation holds all its motors
        }

        public void startSynchronization() {
            synchronization.lock();
        }

        public void endSynchronization(boolean immediate) {
            List<Motor> motors = new ArrayList<Motor>(waiting);
            waiting.clear();
            synchronization.unlock();
            for (Motor motor : motors) {
                motor.waitComplete();
            }
        }

        /**
         * starts a move toward the absolute limit, or on without end for +/-NO_LIMIT; speed 0 stops
         */
        public void newMove(float speed, int acceleration, int limit, boolean hold, boolean waitComplete) {
            synchronized (this) {
                double from = position();
                this.limit = limit;
                this.speed = limit == -MotorRegulator.NO_LIMIT ? -speed : limit == MotorRegulator.NO_LIMIT ? speed
                        : speed * Math.signum(limit - from);
            }
            if (waitComplete && synchronization.isHeldByCurrentThread()) {
                // moves of a synchronisation start together: wait at its end
                waiting.add(this);
            } else if (waitComplete) {
                waitComplete();
            }
        }

        public void waitComplete() {
            while (isMoving()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException exception) {
                    return;
                }
            }
        }

        public synchronized void adjustSpeed(float newSpeed) {
            speed = Math.signum(speed) * newSpeed;
        }

        public void adjustAcceleration(int acceleration) {
            // acceleration is not simulated
        }

        public synchronized boolean isMoving() {
            position();
            return speed != 0;
        }

        public boolean isStalled() {
            // A real motor reports a stall when it is held back; this stub never stalls.
            return false;
        }

        public int getTachoCount() {
            return (int) Math.round(position());
        }

        public float getPosition() {
            return (float) position();
        }

        public synchronized float getCurrentVelocity() {
            position();
            return (float) speed;
        }
    }

    /**
     * The EV3 gyro sensor: degrees turned since the last reset, then degrees/second, clockwise positive. A mode
     * change resets the angle.
     */
    public class Gyro {

        int mode = -1;
        double zero;

        public boolean setMode(int newMode) {
            synchronized (LocalEV3.this) {
                if (newMode != mode) {
                    move();
                    zero = heading;
                    mode = newMode;
                }
            }
            return true;
        }

        public void getShorts(short[] values, int offset, int length) {
            double rate = (leftMotor.getCurrentVelocity() - rightMotor.getCurrentVelocity()) * WHEEL_DIAMETER
                    / (2 * WHEEL_SPACING);
            synchronized (LocalEV3.this) {
                move();
                values[offset] = (short) Math.round(heading - zero);
            }
            values[offset + 1] = (short) Math.round(rate);
        }
    }

    /**
     * The HiTechnic compass: register 0x42 holds the heading in whole degrees, as heading/2 and heading%2.
     * Writes to register 0x41 set its mode (calibrate or measure); the simulated heading needs no calibration.
     */
    public class Compass {

        public boolean setType(int type) {
            return true;
        }

        public void i2cTransaction(int deviceAddress, byte[] writeBuf, int writeOffset, int writeLen,
                byte[] readBuf, int readOffset, int readLen) {
            if (writeBuf[writeOffset] == 0x42) {
                int degrees;
                synchronized (LocalEV3.this) {
                    move();
                    degrees = (int) (((Math.round(heading) % 360) + 360) % 360);
                }
                readBuf[readOffset] = (byte) (degrees / 2);
                readBuf[readOffset + 1] = (byte) (degrees % 2);
            }
        }
    }

    /**
     * The EV3 ultrasonic sensor: the distance straight ahead to the wall in millimetres, at most 2550.
     */
    public class Ultrasonic {

        public boolean setMode(int mode) {
            return true;
        }

        public int getShort() {
            double distance = Double.MAX_VALUE;
            synchronized (LocalEV3.this) {
                move();
                double half = room / 2;
                double east = Math.sin(Math.toRadians(heading));
                double north = Math.cos(Math.toRadians(heading));
                if (east != 0) {
                    distance = Math.min(distance, ((east > 0 ? half : -half) - x) / east);
                }
                if (north != 0) {
                    distance = Math.min(distance, ((north > 0 ? half : -half) - y) / north);
                }
            }
            return (int) Math.min(2550, Math.round(distance * 1000));
        }
    }

    /**
     * The buttons: each line on standard input is one press of Enter. Standard input is read once a press is
     * waited for.
     */
    public class Buttons {

        BlockingQueue<String> lines;

        public int waitForAnyPress(int timeout) {
            synchronized (this) {
                if (lines == null) {
                    lines = new LinkedBlockingQueue<String>();
                    Thread inputThread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
                            try {
                                for (String line = input.readLine(); line != null; line = input.readLine()) {
                                    lines.add(line);
                                }
                            } catch (IOException exception) {
                                System.err.println(exception.getMessage());
                            }
                        }
                    });
                    inputThread.setDaemon(true);
                    inputThread.start();
                }
            }
            try {
                // The real brick waits for a button on the brick; here every line of standard
                // input counts as Enter, whatever it says.
                String line = timeout == 0 ? lines.take() : lines.poll(timeout, TimeUnit.MILLISECONDS);
                return line == null ? 0 : Keys.ID_ENTER;
            } catch (InterruptedException exception) {
                return 0;
            }
        }
    }
}
