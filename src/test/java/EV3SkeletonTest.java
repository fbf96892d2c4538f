/*
 * Tests EV3Skeleton's calculation helpers directly, and its pilot and sensors by moving the robot
 * and comparing sensor readings taken before and after. The robot and pilot are set up once for
 * the whole class, so each movement test reads its own starting value instead of assuming where
 * the robot is.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests for EV3Skeleton; all but the calculations run on the stand-in brick.
 */
public class EV3SkeletonTest {

    @BeforeClass
    public static void initRobot() {
        EV3Skeleton.initRobot();
        EV3Skeleton.initPilot();
    }

    @Test
    public void calculateAverage() {
        assertEquals(2.5, EV3Skeleton.calculateAverage(new double[] { 1.0, 2.0, 3.0, 4.0 }), 1e-9);
        // Both null and an empty array must raise IllegalArgumentException; fail is reached only
        // if no exception is thrown.
        for (double[] numbers : new double[][] { null, {} }) {
            try {
                EV3Skeleton.calculateAverage(numbers);
                fail("refuses " + numbers);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void calculateArcRadius() {
        // 0.134 / (2 * sin(30 degrees)) = 0.134
        assertEquals(0.134, EV3Skeleton.calculateArcRadius(60), 1e-9);
        // A negative angle must give the same radius as a positive one.
        assertEquals(0.134, EV3Skeleton.calculateArcRadius(-60), 1e-9);
    }

    @Test
    public void correctAngleTurnsThePilotToStartPlusRotateAngle() {
        double start = EV3Skeleton.compassSensor.getAngle();
        EV3Skeleton.pilot.rotate(EV3Skeleton.correctAngle(start, 0));
        // Adding 360 before the modulo keeps the expected heading within 0 to 359 for a negative
        // RotateAngle: start 10 and RotateAngle -90 give 280.
        assertEquals((start + EV3Skeleton.RotateAngle + 360) % 360, EV3Skeleton.compassSensor.getAngle(), 1.0);
    }

    @Test
    public void calibrateCompassMakesTwoSlowTurnsBackToTheStart() {
        double start = EV3Skeleton.compassSensor.getAngle();
        // The reset makes the gyro angle count only the calibration turns.
        EV3Skeleton.gyroSensor.reset();
        long begin = System.currentTimeMillis();
        EV3Skeleton.calibrateCompass();
        assertEquals(720, EV3Skeleton.gyroSensor.getAngle(), 2.0);
        // 720 degrees at 18 degrees/second take 40 seconds
        assertTrue(System.currentTimeMillis() - begin > 39000);
        assertEquals(start, EV3Skeleton.compassSensor.getAngle(), 1.0);
        // The pilot's angular speed must be 180 after calibration.
        assertEquals(180, EV3Skeleton.pilot.getAngularSpeed(), 1e-9);
    }

    @Test
    public void ultrasonicDistanceShrinksByTheDistanceTravelled() {
        double before = EV3Skeleton.distanceSensor.getDistance();
        EV3Skeleton.pilot.travel(0.3);
        // The 5 mm tolerance allows for the ultrasonic reading being rounded to whole millimetres.
        assertEquals(before - 0.3, EV3Skeleton.distanceSensor.getDistance(), 0.005);
    }

    @Test
    public void gyroReadsTheAngleOfALeftTurnAndNoRateOnceStanding() {
        EV3Skeleton.gyroSensor.reset();
        EV3Skeleton.pilot.rotate(90);
        assertEquals(90, EV3Skeleton.gyroSensor.getAngle(), 1.0);
        // Once rotate returns, the wheels stand still, so the rate must be zero.
        assertEquals(0, EV3Skeleton.gyroSensor.getAngularVelocity(), 1e-9);
    }
}
