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

/**
 * Skeleton for an EV3 project to control the EV3 robot.
 */
public class EV3Skeleton {

    // sensors state (true is activated)
    // - gyro sensor
    // - distance sensor
    // - compass sensor
    static final boolean[] config = { true, true, true };

    // wheel diameter
    static final double WHEEL_DIAMETER = 0.069d;

    // wheel spacing
    static final double WHEEL_SPACING = 0.134d;

    // motor speed
    static final double MOTOR_SPEED = 0.5d;

    // motor acceleration
    static final double MOTOR_ACCEL = 0.9d;

    // correction
    static final double FACTOR = 1.2d;
    static final double DIFF_RATE = 3.0d;

    // hardware
    // - brick
    static Brick brick;
    // - components
    static EV3MediumRegulatedMotor clawMotor;
    static EV3LargeRegulatedMotor leftMotor;
    static EV3LargeRegulatedMotor rightMotor;
    // - sensors
    static EV3GyroSensorWrapper gyroSensor;
    static EV3HiTechnicCompassWrapper compassSensor;
    static EV3UltrasonicSensorWrapper distanceSensor;
    // - move pilot
    static MovePilot pilot;
    static PoseProvider poseProvider;

    /**
     * Added to the start heading in correctAngle to form the target, e.g. start 10 gives 10 +
     * (-70) = -60, normalised to 300.
     */
    static double RotateAngle = -70.0;
    static double StartAngle = 0.0;

    /**
     * The main method of the program. This method is the entry point for the command line application and is executed when the program is run.
     */
    public static void main(String[] args) {

        // Blocks until every sensor enabled in config is constructed. main reads all three
        // sensors, so all config entries must stay true here.
        initRobot();

        // Zeroes the gyro angle. The turn loop below resets it again before each turn.
        gyroSensor.reset();

        // Heading reference for the deviation check. It is refreshed at each obstacle.
        double lastAngle = compassSensor.getAngle();
        StartAngle = lastAngle;

        System.out.println("Start Angle: " + StartAngle);

        System.out.println("Press any button to start!");

        Button.waitForAnyPress();

        // Cycles 0, 1, 2, so the claw runs forward, backward, forward, then forward again on the
        // wrap to 0.
        int state = 0;

        while (true) {
            double currAngle = compassSensor.getAngle();

            if (state % 2 == 0) {
                clawMotor.forward();
            } else {
                clawMotor.backward();
            }
            
            // Beeps unless the heading change is an exact multiple of 90 degrees. For example, 0
            // or 90 stays silent, while 89.5 beeps.
            double diff = Math.abs(currAngle - lastAngle);
            if ((diff % 90.0) > 0.0) {
                Sound.beep();
                System.out.println(diff + " " + currAngle + " " + lastAngle);
            }

            // Drives straight until something is within 0.30 of the ultrasonic sensor; distance
            // mode reports metres.
            rightMotor.forward();
            leftMotor.forward();

            while (distanceSensor.getDistance() > 0.30) {
                distanceSensor.getDistance();

                // The 100 ms timeout throttles polling, and any pressed button ends the program. A
                // return value of 0 means no press.
                int press = Button.waitForAnyPress(100);
                if (press != 0) {
                    System.exit(0);
                }
            }

            // Heading at the obstacle, taken before the turn starts, becomes the reference for the
            // next check.
            lastAngle = compassSensor.getAngle();

            // Stopping only the right wheel pivots the robot around it. The gyro is reset after
            // the motor commands so the loop measures only this turn.
            rightMotor.stop();
            leftMotor.forward();
            gyroSensor.reset();

            // Ends only once the reading falls below -80, so this turn direction must make the
            // gyro angle decrease. Both motors are set forward again at the top of the next pass.
            while (gyroSensor.getAngle() > -80.0) {

                int press = Button.waitForAnyPress(100);
                if (press != 0) {
                    System.exit(0);
                }
            }

            // Wraps after 2 so the claw pattern repeats every three obstacles.
            if (state == 2) {
                state = 0;
            } else {
                state++;
            }
        }
    }

    /**
     * Idempotent: returns at once when brick is already set. Each sensor thread retries forever
     * until its sensor constructs, so an unplugged sensor blocks here.
     */
    public static void initRobot() {

        // wether the robot is already initialized
        if (brick != null) {
            return;
        }

        Button.LEDPattern(5);

        System.out.println("Initializing...");

        // brick
        brick = BrickFinder.getDefault();

        // components
        clawMotor = new EV3MediumRegulatedMotor(brick.getPort("A"));
        leftMotor = new EV3LargeRegulatedMotor(brick.getPort("B"));
        rightMotor = new EV3LargeRegulatedMotor(brick.getPort("C"));

        // initialise gyro sensor
        final Thread GYRO_THREAD = new Thread(new Runnable() {

            @Override
            public void run() {
                // Each thread writes only its own static field. The main thread reads it after
                // join, which makes the write visible.
                while (gyroSensor == null) {
                    try {
                        gyroSensor = new EV3GyroSensorWrapper(brick.getPort("S2"));
                    } catch (IllegalArgumentException exception) {
                        System.err.println("Gyro sensor: " + exception.getMessage() + ". Retrying...");
                    }
                }
            }
        });

        // initialise distance sensor
        final Thread DISTANCE_THREAD = new Thread(new Runnable() {

            @Override
            public void run() {
                while (distanceSensor == null) {
                    try {
                        distanceSensor = new EV3UltrasonicSensorWrapper(brick.getPort("S4"));
                    } catch (IllegalArgumentException exception) {
                        System.err.println("Ultrasonic sensor:\u00ab " + exception.getMessage() + ". Retrying...");
                    }
                }
            }
        });

        // initialise compass sensor
        final Thread COMPASS_THREAD = new Thread(new Runnable() {

            @Override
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

        // check wether the sensors will be initialised
        // - if true, start the thread
        if (config[0]) {
            // Index 0 is the gyro, 1 the distance sensor, 2 the compass; the same order is used
            // for the joins below.
            GYRO_THREAD.start();
        }
        if (config[1]) {
            DISTANCE_THREAD.start();
        }
        if (config[2]) {
            COMPASS_THREAD.start();
        }

        // check wether the sensors are initialised
        // - if not, wait until they are initialised
        try {
            if (config[0]) {
                GYRO_THREAD.join();
            }
            if (config[1]) {
                DISTANCE_THREAD.join();
            }
            if (config[2]) {
                COMPASS_THREAD.join();
            }
        } catch (InterruptedException e) {
            // An interrupt skips the remaining joins, so sensor fields may still be null when this
            // returns.
            System.err.println(e.getMessage());
        }

        Button.LEDPattern(1);
        Sound.beepSequenceUp();

        System.out.println("Ready!");
    }

    public static void initPilot() {
        initPilot(WHEEL_DIAMETER, WHEEL_SPACING);
    }

    /**
     * Throws on null or empty input rather than dividing by zero.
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
     * Returns the signed correction in degrees within [-180, 180], sign flipped. Example: start 10
     * gives aim 300; at current 20, diff 280 wraps to -80 and 80 is returned.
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

        // Korrigiere den Unterschied, wenn er größer als 180° oder kleiner als -180° ist,
        // um den kürzesten Weg zu nehmen
        if (diff > 180) {
            diff -= 360;
        } else if (diff < -180) {
            diff += 360;
        }

        // The caller receives currAngle minus aimAngle.
        diff = diff * -1;
        return  diff;
    }

    /**
     * Chord formula r = s / (2 sin(θ/2)). Example: 60 degrees gives 0.134 / (2 × 0.5) = 0.134. The
     * sign of targetAngle is ignored, and 0 gives positive Infinity.
     */
    public static double calculateArcRadius(double targetAngle) {
        double distanceBetweenWheels = WHEEL_SPACING;
        double targetAngleRad = Math.toRadians(Math.abs(targetAngle));

        // Berechnung des Radius
        double radius = distanceBetweenWheels / (2 * Math.sin(targetAngleRad / 2));
        return radius;
    }

    /**
     * Requires initPilot to have run, because pilot is used even when the compass is disabled. Two
     * full turns at 18 deg/s run while the compass calibrates.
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
        // Restores the rotation speeds set in initPilot, whether or not calibration ran.
        pilot.setAngularSpeed(180);
        pilot.setAngularAcceleration(180);
    }

    /**
     * Idempotent. Needs the motors from initRobot.
     */
    public static void initPilot(double wheelDiameter, double wheelSpacing) {
        // wether the pilot is already initialized
        if (pilot != null) {
            return;
        }

        // Offsets of ±0.067 give a track width of 0.134, matching WHEEL_SPACING.
        Wheel leftWheel = WheeledChassis.modelWheel(leftMotor, WHEEL_DIAMETER).offset(0.067);
        Wheel rightWheel = WheeledChassis.modelWheel(rightMotor, WHEEL_DIAMETER).offset(-0.067);
        
        Chassis chassis = new WheeledChassis(new Wheel[] { leftWheel, rightWheel },
                WheeledChassis.TYPE_DIFFERENTIAL);
        pilot = new MovePilot(chassis);
        poseProvider = new OdometryPoseProvider(pilot);

        // adjust the speeds of the pilot
        pilot.setLinearSpeed(MOTOR_SPEED);
        pilot.setLinearAcceleration(MOTOR_ACCEL);
        pilot.setAngularSpeed(180);
        pilot.setAngularAcceleration(180);
    }

    /**
     * A wrapper class for the HiTechnic compass sensor.
     * 
     * @see HiTechnicCompass
     */
    public static class EV3HiTechnicCompassWrapper extends HiTechnicCompass {

        // sample provider to fetch samples from sensor
        private final SampleProvider sampleProvider;

        // array to store the sensor samples
        private final float[] samples;

        /**
         * Closes the port opened by super(port) before rethrowing, so the retry loop in initRobot
         * can open it again.
         */
        public EV3HiTechnicCompassWrapper(Port port) {
            super(port);

            try {
                sampleProvider = super.getCompassMode();
            } catch (IllegalArgumentException exception) {
                super.close();
                throw exception;
            }

            // the first sample holds the angle
            samples = new float[2];
        }

        /**
         * returns the angle
         * 
         * @return the angle
         */
        public double getAngle() {
            // The sample buffer is shared per instance, so concurrent calls overwrite each other.
            sampleProvider.fetchSample(samples, 0);
            return samples[0];
        }
    }

    /**
     * A wrapper class for the EV3 gyro sensor.
     * 
     * @see EV3GyroSensor
     */
    public static class EV3GyroSensorWrapper extends EV3GyroSensor {

        // sample provider to fetch samples from sensor
        private final SampleProvider sampleProvider;

        // array to store the sensor samples
        // Angle and rate are two values
        private final float[] samples;

        public EV3GyroSensorWrapper(Port port) {
            super(port);

            try {
                sampleProvider = super.getAngleAndRateMode();
            } catch (IllegalArgumentException exception) {
                super.close();
                throw exception;
            }

            // two samples are used to store angle and rate
            samples = new float[2];
        }

        /**
         * returns the rotation a circle since the last reset
         * 
         * @return the angle of the gyro sensor
         */
        public double getAngle() {
            // Each call fetches a new sample, so getAngle and getAngularVelocity read different
            // instants.
            sampleProvider.fetchSample(samples, 0);
            return samples[0];
        }

        /**
         * returns the angular velocity
         * 
         * @return the angle velocity of the gyro sensor
         */
        public double getAngularVelocity() {
            sampleProvider.fetchSample(samples, 0);
            return samples[1];
        }
    }

    /**
     * A wrapper class for the EV3 ultrasonic sensor.
     * 
     * @see EV3UltrasonicSensor
     */
    public static class EV3UltrasonicSensorWrapper extends EV3UltrasonicSensor {

        // sample provider to fetch samples from sensor
        private final SampleProvider sampleProvider;

        // array to store the sensor samples
        // Distance is one value
        private final float[] samples;

        /**
         * Constructs a new ultrasonic sensor wrapper for the given port and initializes it.
         * 
         * @param port the port to use for the sensor
         * @throws IllegalArgumentException if something went wrong during the initialization of the ultrasonic
         *                                  sensor. Initialisation may fail, if the sensor is not connected.
         */
        public EV3UltrasonicSensorWrapper(Port port) {
            super(port);

            try {
                sampleProvider = super.getDistanceMode();
            } catch (IllegalArgumentException exception) {
                super.close();
                throw exception;
            }

            /*
             * One sample is used to store the distance
             */
            samples = new float[1];
        }

        /**
         * Distance mode reports metres.
         */
        public double getDistance() {
            sampleProvider.fetchSample(samples, 0);
            return samples[0];
        }
    }
}
