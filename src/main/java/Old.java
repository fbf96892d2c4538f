/*
 * Drives an EV3 robot in legs: it turns in place until the compass matches a target heading,
 * drives forward until the ultrasonic sensor sees something close, records the heading and turns
 * again. initRobot must run before initPilot, because the pilot is built from the motors that
 * initRobot creates. Sensors are opened on parallel threads that retry until construction
 * succeeds, and only for the sensors whose config flag is on. main reads compassSensor and
 * distanceSensor, so both of those flags must stay true. correctAngle links each compass reading
 * to the target heading, startAngle + RotateAngle.
 */
import lejos.hardware.Brick;
import lejos.hardware.BrickFinder;
import lejos.hardware.Button;
import lejos.hardware.Sound;
import lejos.hardware.motor.EV3LargeRegulatedMotor;
import lejos.hardware.motor.EV3MediumRegulatedMotor;
import lejos.hardware.port.Port;
import lejos.hardware.sensor.EV3GyroSensor;
import lejos.hardware.sensor.EV3UltrasonicSensor;
import lejos.hardware.sensor.HiTechnicCompass;
import lejos.robotics.SampleProvider;
import lejos.robotics.chassis.Chassis;
import lejos.robotics.chassis.Wheel;
import lejos.robotics.chassis.WheeledChassis;
import lejos.robotics.localization.OdometryPoseProvider;
import lejos.robotics.localization.PoseProvider;
import lejos.robotics.navigation.MovePilot;

public class Old {
    /**
     * Flags in order gyro, distance, compass; initRobot starts a sensor thread only for true
     * entries, so with the gyro flag false, gyroSensor stays null.
     */
    static final boolean[] config = { false, true, true };
    static final double WHEEL_DIAMETER = 0.069d;
    static final double WHEEL_SPACING = 0.136d;
    static Brick brick;
    static EV3MediumRegulatedMotor clawMotor;
    static EV3LargeRegulatedMotor leftMotor;
    static EV3LargeRegulatedMotor rightMotor;
    static EV3GyroSensorWrapper gyroSensor;
    static EV3HiTechnicCompassWrapper compassSensor;
    static EV3UltrasonicSensorWrapper distanceSensor;
    static MovePilot pilot;
    static PoseProvider poseProvider;

    /**
     * Heading change per leg in degrees: correctAngle aims at lastAngle + RotateAngle, and each
     * leg ends with pilot.rotate(-RotateAngle).
     */
    static double RotateAngle = 90;
    static double StartAngle = 0;

    public static void main(String[] args) {
        initRobot();
        initPilot();        
    
        double lastAngle = compassSensor.getAngle();
        StartAngle = lastAngle;

        System.out.println("Start Angle: " + StartAngle);

        System.out.println("Press any button to start!");
        Button.waitForAnyPress();

        int state = 0;

        while (true) {
            // The signed correction goes straight into pilot.rotate and is read again after each
            // turn, until the compass is within 1 degree of the target.
            double correction = correctAngle(lastAngle, state);
            while (Math.abs(correction) > 1) {
                pilot.rotate(correction);
                correction = correctAngle(lastAngle, state);
            }

            // state cycles 0, 1, 2, 3, 0 and is passed to correctAngle as its second argument.
            if (state == 3) {
                state = 0;
            } else {
                state++;
            }

            double currAngle = compassSensor.getAngle();
            double diff = Math.abs(currAngle - lastAngle);
            // True for every diff except exactly 90.0, so a beep and log happen on nearly every
            // pass; for example, lastAngle 10 and currAngle 95 give diff 85.
            if (diff > 90.0 || diff < 90.0) {
                Sound.beep();
                System.out.println(diff + " " + currAngle + " " + lastAngle);
                
                // Seeded above 1 so the loop body runs at least once; here the rotation comes
                // after the new reading, so the last turn taken is the one under 1 degree.
                correction = 10;
                while (Math.abs(correction) > 1) {
                    correction = correctAngle(lastAngle, state);
                    pilot.rotate(correction);
                }
            }

            pilot.forward();

            // leJOS distance mode reports meters, so this drives until something is within 0.15 m.
            // waitForAnyPress(100) returns 0 after 100 ms with no press; any press ends the
            // program.
            while (distanceSensor.getDistance() > 0.15) {
                int press = Button.waitForAnyPress(100);
                if(press != 0) {
                    System.exit(0);
                }
            }

            // This heading becomes the base for the next target, so headings chain from leg to leg
            // rather than from StartAngle.
            lastAngle = compassSensor.getAngle();

            // This is an odometry-based turn of -90 degrees; the correction loop at the top of the
            // next pass then refines it against the compass.
            pilot.rotate(RotateAngle * -1);
        }
    }

    public static void initRobot() {
        // Guard so that a repeated call does not reopen ports that are already claimed.
        if (brick != null) return;

        Button.LEDPattern(5);
        System.out.println("Initializing...");

        // Brick
        brick = BrickFinder.getDefault();

        // Komponenten
        clawMotor = new EV3MediumRegulatedMotor(brick.getPort("A"));
        leftMotor = new EV3LargeRegulatedMotor(brick.getPort("B"));
        rightMotor = new EV3LargeRegulatedMotor(brick.getPort("C"));

        // Sensoren
        final Thread GYRO_THREAD = new Thread(new Runnable() {
            public void run() {
                while (gyroSensor == null) {
                    try {
                        gyroSensor = new EV3GyroSensorWrapper(brick.getPort("S2"));
                    } catch (IllegalArgumentException exception) {
                        System.err.println("Gyro sensor: " + exception.getMessage() + ". Retrying...");
                    }
                }
            }
        });
        final Thread DISTANCE_THREAD = new Thread(new Runnable() {
            public void run() {
                while (distanceSensor == null) {
                    try {
                        distanceSensor = new EV3UltrasonicSensorWrapper(brick.getPort("S4"));
                    } catch (IllegalArgumentException exception) {
                        System.err.println("Ultrasonic sensor: " + exception.getMessage() + ". Retrying...");
                    }
                }
            }
        });
        final Thread COMPASS_THREAD = new Thread(new Runnable() {
            public void run() {
                while (compassSensor == null) {
                    try {
                        compassSensor = new EV3HiTechnicCompassWrapper(brick.getPort("S3"));
                    } catch (IllegalArgumentException exception) {
                        System.err.println("Compass sensor: " + exception.getMessage() + ". Retrying...");
                    }
                }
            }
        });
        
        // Initialisierung
        if (config[0]) 
            GYRO_THREAD.start();
        if (config[1]) 
            DISTANCE_THREAD.start();
        if (config[2]) 
            COMPASS_THREAD.start();

        // Warte auf die Initialisierung
        try {
            // If the wait is interrupted, the message is printed and the remaining joins are
            // skipped, so the sensor fields may still be null afterwards.
            if (config[0])
                GYRO_THREAD.join();
            if (config[1]) 
                DISTANCE_THREAD.join();
            if (config[2]) 
                COMPASS_THREAD.join();
        } catch (InterruptedException e) {
            System.err.println(e.getMessage());
        }

        // Bereit
        Button.LEDPattern(1);
        Sound.beepSequenceUp();

        System.out.println("Ready!");
    }

    public static void initPilot() {
        initPilot(WHEEL_DIAMETER, WHEEL_SPACING);
    }

    /**
     * Arithmetic mean; for example {1, 2, 3} gives 6 / 3 = 2. A null or empty array throws instead
     * of dividing by zero.
     */
    public static double calculateAverage(double[] numbers) {
        if (numbers == null || numbers.length == 0) {
            throw new IllegalArgumentException("The array must not be null or empty");
        }
    
        double sum = 0;
        for (double num : numbers) {
            sum += num;
        }
    
        return sum / numbers.length;
    }

    /**
     * Returns the negated shortest signed difference between the target and the current heading.
     * Example: startAngle 300 gives aim 390, normalised to 30; with a compass reading of 350, the
     * difference 30 - 350 = -320 wraps to 40 and returns -40. Each normalisation step adds or
     * subtracts 360 only once, so it only handles inputs less than one full turn outside [0, 360).
     */
    public static double correctAngle(double startAngle, int lehrePos) {
        // Zielwinkel
        double aimAngle = startAngle + RotateAngle;

        double currAngle = compassSensor.getAngle();

        // Normalisiere die Winkel auf den Bereich [0, 360)
        if (aimAngle >= 360) {
                aimAngle -= 360;
        } else if (aimAngle < 0) {
                aimAngle += 360;
        }

        if (currAngle >= 360) {
                currAngle -= 360;
        } else if (currAngle < 0) {
                currAngle += 360;
        }

        // Berechne den Unterschied
        double diff = aimAngle - currAngle;

        // Korrigiere den Unterschied, wenn er größer als 180° oder kleiner als -180° ist, um den kürzesten Weg zu nehmen
        if (diff > 180) {
            diff -= 360;
        } else if (diff < -180) {
            diff += 360;
        }

        diff = diff * -1;
        return  diff;
    }

    /**
     * Chord relation radius = spacing / (2 sin(angle/2)); for 90 degrees, 0.136 / (2 * 0.7071) ≈
     * 0.0962. An angle of 0 divides by zero and yields Infinity.
     */
    public static double calculateArcRadius(double targetAngle) {
        double distanceBetweenWheels = WHEEL_SPACING;
        double targetAngleRad = Math.toRadians(Math.abs(targetAngle));
        
        // Berechnung des Radius
        double radius = distanceBetweenWheels / (2 * Math.sin(targetAngleRad / 2));
        
        return radius;
    }

    /**
     * Two slow full turns at 18 deg/s while the sensor calibrates. pilot must already exist,
     * because both branches set its speeds; they end at the normal 180.
     */
    public static void calibrateCompass() {
        if (config[2] && compassSensor != null) {
            System.out.println("Calibrating compass sensor!");
            
            compassSensor.startCalibration();
            pilot.setAngularSpeed(18);
            pilot.setAngularAcceleration(18);
            pilot.rotate(720);
            compassSensor.stopCalibration();

        }
        pilot.setAngularSpeed(180);
        pilot.setAngularAcceleration(180);
    }

    public static void initPilot(double wheelDiameter, double wheelSpacing) {
        if (pilot != null) return;

        // Wheel offsets are ±0.068 m, half of the 0.136 m WHEEL_SPACING, on opposite sides of the
        // centre.
        Wheel leftWheel = WheeledChassis.modelWheel(leftMotor, WHEEL_DIAMETER).offset(0.068);
        Wheel rightWheel = WheeledChassis.modelWheel(rightMotor, WHEEL_DIAMETER).offset(-0.068);
        Chassis chassis = new WheeledChassis(new Wheel[]{leftWheel, rightWheel}, WheeledChassis.TYPE_DIFFERENTIAL);
        pilot = new MovePilot(chassis);
        poseProvider = new OdometryPoseProvider(pilot);

        // MovePilot units follow the wheel diameter units, so this is 0.1 m/s and 0.3 m/s².
        pilot.setLinearSpeed(0.1);
        pilot.setLinearAcceleration(0.3);
        pilot.setAngularSpeed(180);
        pilot.setAngularAcceleration(180);
    }

    public static class EV3HiTechnicCompassWrapper extends HiTechnicCompass {
        private final SampleProvider sampleProvider;
        private final float[] samples;
        
        public EV3HiTechnicCompassWrapper(Port port) {
            super(port);
            
            // If the mode request fails, the sensor is closed before the exception is rethrown, so
            // that the retry loop in initRobot can open the port again.
            try {
                sampleProvider = super.getCompassMode();
            } catch(IllegalArgumentException exception) {
                super.close();
                throw exception;
            }

            samples = new float[2];
        }

        public double getAngle() {
            sampleProvider.fetchSample(samples, 0);
            return samples[0];
        }
    }

    public static class EV3GyroSensorWrapper extends EV3GyroSensor {
        private final SampleProvider sampleProvider;
        private final float[] samples;
        
        public EV3GyroSensorWrapper(Port port) {
            super(port);
            
            try {
                // Angle-and-rate mode fills index 0 with the angle and index 1 with the rate; each
                // getter fetches a fresh sample, so reading both takes two fetches.
                sampleProvider = super.getAngleAndRateMode();
            } catch(IllegalArgumentException exception) {
                super.close();
                throw exception;
            }

            samples = new float[2];
        }

        public double getAngle() {
            sampleProvider.fetchSample(samples, 0);
            return samples[0];
        }
        public double getAngularVelocity() {
            sampleProvider.fetchSample(samples, 0);
            return samples[1];
        }
    }

    public static class EV3UltrasonicSensorWrapper extends EV3UltrasonicSensor {
        private final SampleProvider sampleProvider;
        private final float[] samples;

        public EV3UltrasonicSensorWrapper(Port port) {
            super(port);

            try {
                sampleProvider = super.getDistanceMode();
            } catch (IllegalArgumentException exception) {
                super.close();
                throw exception;
            }
            
            samples = new float[1];
        }

        public double getDistance() {
            sampleProvider.fetchSample(samples, 0);
            return samples[0];
        }
    }
}
