package game;

import game.environment.VolObjMesh;

import mechanics.MotionAxis;
import mechanics.Obstruction;

import util.Calc;
import util.Matrix3F;
import util.V3D;

public class Eel extends Entity
{
	public static final int NUM_TAIL_SEGMENTS = 10;
	public static final float UNSCALED_SEGMENT_OFFSET = 1.0f;
	public static final float SCALE = 160.0f;
	
	public static final int LOGS_PER_SEGMENT = 2;
	public static final float LOG_DIST = 80;
	
	class TimeRecord
	{
		V3D tPos;	// this info is stored at the time of the accumulator overflow, and before rotating the head
		float tSpd;
		float tAcc;
		V3D tSpinAxis;
		double tSpin;
		V3D tX;
		V3D tY;
		V3D tZ;
		float tAvgSpd;	// average speed BEFORE speed modifications for current step
		
		public TimeRecord()
		{
			tPos = head.pos.clone();
			// Steps back along the heading by the distance covered since the last log, so the
			// record sits where the log boundary was crossed.
			tPos.add(head.getXVector(), -accumulator);
			
			tSpd = spd;
			tAcc = acc;
			
			tSpinAxis = head.getSpinAxis() == null ? null : head.getSpinAxis().clone();
			tSpin = head.getSpin();
			
			tX = head.getXVector().clone();
			tY = head.getYVector().clone();
			tZ = head.getZVector().clone();
			
			// t = (Math.sqrt(2*a*s+v*v)-v)/a;
			if(tAcc == 0)
				tAvgSpd = spd;
			else
			{
				float s = 160;
				// Solves s = v*t + a*t*t/2 for t over s = 160; e.g. v=0, a=0.9 gives t =
				// sqrt(2*0.9*160)/0.9 ≈ 18.9, so the average speed is about 8.5.
				float t = (float)((Math.sqrt(2*tAcc*s+tSpd*tSpd)-tSpd)/tAcc);
				tAvgSpd = s/t;
			}
		}
	}
	
	TimeRecord[] logBuffer;
	int nextIndex;
	
	float targetSpd = 12;		// desired speed
	float accumulator;			// this is how much distance has been traveled since last time corners were cut
	
	double zOffset;				// when traced out, z position follows a cool trajectory.
	double roll = (2*Math.PI)/3;		// current roll angle of the head
	double targetRoll = roll;			// when we reach a key point during the descent, roll is switched to the target for smooth sine waves inbetween.

	V3D cen;
	float rad;
	float spd;
	float acc;
	VolObjMesh head;

	class Tail
	{
		VolObjMesh m;							// underlying mesh for this tail segement.
		private final int firstIndex;						// the index in the log buffer that this tail was constructed with
		
		public Tail(int firstIndex)
		{
			this.firstIndex = firstIndex;			// save for posterity
			// Applies to even log indices only, because each segment starts at a multiple of
			// LOGS_PER_SEGMENT.
			String mod = firstIndex%5 == 0 ? "eelBodyDead.obj" : "eelBody.obj";	// every fifth log index uses the dead body model
			m = new VolObjMesh(logBuffer[firstIndex].tPos.clone(), mod, mod, "eelBodyCollisions.obj", SCALE, null, MotionAxis.XYZ, false);
			m.setObstruction(Obstruction.NEAR_OR_FAR);
			m.getXVector().set(head.getXVector());
			m.getYVector().set(head.getYVector());
			m.getZVector().set(head.getZVector());
			m.transformationChanged((byte)4);
			m.setMixinParent(Eel.this);
		}
		
		public int rotation()
		{
			// Gives each segment one of three roll phases, 0, 120 or 240 degrees, in
			// adjustTailOrientations.
			return firstIndex%3;
		}
	}
	Tail[] tail;					// tail segments, oldest log first
	
	public Eel(V3D pos, V3D center, float pathRadius, double dir)
	{
		super(pos, 1073741825);
		
		// Must run before the head mesh is built from pos, or the head starts off the z
		// trajectory.
		zOffset = computeZOffset(dir-(float)(Math.PI*.5));	// initialize z position (for z offset to work, this has to happen before initial putting in place
		pos.z(center.z() + zOffset);
		
		accumulator = 0;
		// Holds LOGS_PER_SEGMENT records per tail segment plus spares for the head record, so
		// 10*2+3 = 23 slots and the ring never overwrites a record still in use.
		logBuffer = new TimeRecord[NUM_TAIL_SEGMENTS*LOGS_PER_SEGMENT + 3];	// set up the time record array large enough to store ALL relevant info
		
		cen = center;
		rad = pathRadius;
		spd = 0;	// current speed along the path
		targetSpd = 12;
		// Speed is 0, so time is 2*80/12 ≈ 13.3 ticks and acc ≈ 0.9 per tick.
		acc = computeAcc(spd, targetSpd, computeTime(spd, targetSpd, LOG_DIST));
		
		head = new VolObjMesh(pos.clone(), "eelHead.obj", "eelHead.obj", SCALE, null, MotionAxis.XYZ, false);
		head.setObstruction(Obstruction.NEAR_OR_FAR);
		head.getXVector().set(Math.cos(dir), -Math.sin(dir), 0);
		head.getYVector().set(Math.sin(dir), Math.cos(dir), 0);
		head.getZVector().set(0, 0, 1);
		// Rolls the Y and Z axes about the heading by the starting roll.
		Matrix3F t = new Matrix3F(0);
		t.setAxisAngle(head.getXVector().asV3F(), (float)roll);
		t.postMultiply(head.getYVector());
		t.postMultiply(head.getZVector());
		head.transformationChanged((byte)4);
		head.setMixinParent(this);
		
		nextIndex = 0;
		
		tail = new Tail[NUM_TAIL_SEGMENTS];
		
		for(int i = 0; i < NUM_TAIL_SEGMENTS; i++)
		{
			int fi = nextIndex;
			for(int j = 0; j < LOGS_PER_SEGMENT; j++)
			{
				logBuffer[nextIndex] = new TimeRecord();
				// Places segment i at (i-10) segment lengths behind pos along dir, with half steps
				// between its two logs; e.g. i=0, j=1 gives -9.5*160 = -1520.
				double offset = ((-NUM_TAIL_SEGMENTS+i) + j/((double)LOGS_PER_SEGMENT))*SCALE*UNSCALED_SEGMENT_OFFSET;
				logBuffer[nextIndex].tPos.add( offset*Math.cos(dir), -offset*Math.sin(dir), 0);
				nextIndex++;
			}
			// The segment takes the position of its first log record, which is written just above.
			tail[i] = new Tail(fi);				// relies on next index being advanced so it is everal segments away
		}
		
		adjustTailOrientations(1);		// set all tail segments to the right orientation
		
		// This record is the newest; every tail index is counted back from nextIndex-1.
		logBuffer[nextIndex] = new TimeRecord();	// last log stores current place at pos (to calculate what to do on the next step)
		nextIndex++;								// nextIndex is pointing to the next record to write.
	}
	
	@Override
	public void destroy()
	{
		super.destroy();
	}
	
	// gradually realigns each tail segment with the orientation stored in its log record.
	// the avg parameter specifies what fraction of the result is composed of the correct orientation vs. the pre-existing orientation.
	// 0 does nothing and 1 is immediate alignment.
	private void adjustTailOrientations(double avg)
	{
		for(int i = 0; i < NUM_TAIL_SEGMENTS; i++)
		{
			// Counts back 2*(10-i) records from the newest, wrapping, so tail[0] follows the
			// oldest log and tail[9] the one just behind the head.
			int index = Calc.cyclic(nextIndex-1+LOGS_PER_SEGMENT*(-NUM_TAIL_SEGMENTS+i), logBuffer.length);
			TimeRecord log = logBuffer[index];
			if(log == null)
				log = logBuffer[0];	// fall back to the first record if this one hasn't been written yet
			
			tail[i].m.getXVector().makeAverage(log.tX, avg);
			
			// Turns the record's Y and Z by the segment's phase angle about X.
			double d1 = tail[i].rotation()*Math.PI*2/3;
			double h = Math.cos(d1);
			double v = -Math.sin(d1);
			tail[i].m.getYVector().makeAverage(log.tY.clone().multiply(h).add(log.tZ,v), avg);
			tail[i].m.getZVector().makeAverage(log.tZ.clone().multiply(h).add(log.tY,-v), avg);
			
			tail[i].m.transformationChanged((byte)5);
		}
	}
	
	public double getHeadAngle()
	{
		return Calc.dir(cen.x(), cen.y(), head.pos.x(), head.pos.y());
	}
	
	@Override
	public void step()
	{
		spd += acc;
		
		head.speed.set(head.getXVector()).multiply(spd);
		pos.set(head.pos);
		
		super.step();
		
		accumulator += spd;
		boolean dert = false;
		// A fast tick can cross several log boundaries, so logs are written until the leftover
		// distance is under LOG_DIST.
		while(accumulator > LOG_DIST)
		{
			float t = computeTime(spd, targetSpd, LOG_DIST);
			acc = computeAcc(spd, targetSpd, t);			// generate new acceleration 
			
			// gradually begin rotating eel to target rotation.
			double rollSp = Calc.dirDiff(roll, targetRoll);		// signed angular distance between the roll and target roll
			double T = 0.4;		// max roll change per log step
			if(Math.abs(rollSp) < T)
				roll = targetRoll;
			else
				roll += T*Math.signum(rollSp);	// transition at rate that looks reasonable
			
			double currentDir = getHeadAngle();
			// Each tick moves along the circle by a chord of length spd, which spans
			// 2*asin(spd/(2*rad)) radians; multiplied by t it covers the next log interval.
			double nextDir = currentDir + t * 2 * Math.asin(spd/2.0/rad);
			
			// when a keyframe angle lies between the current and next direction, switch the target roll
			// to get smooth sine waves in flight pattern.
			if(currentDir % (Math.PI/3) >= Math.PI/6 && (nextDir % (Math.PI/3) < Math.PI/6))
				targetRoll += 2*Math.PI/3 * ((currentDir > Math.PI)? -1.0 : 1.0);
			
			zOffset = computeZOffset(nextDir);	// z offset at the next position
			
			V3D nextPos = cen.clone().add(rad*Math.cos(nextDir), -rad*Math.sin(nextDir), zOffset);	// compute the upcoming head position.
			
			V3D goodX = nextPos.clone().sub(head.pos).normalize();
			V3D goodY = new V3D(-goodX.y(), goodX.x(), 0);
			// Tilts the up vector toward the side by the roll angle before the axes are made
			// orthogonal again.
			V3D goodZ = new V3D(0,0,Math.cos(roll)).add(goodY,-Math.sin(roll));
			
			goodY.setCross(goodZ, goodX).normalize();	// then Y = ZxX
			goodZ.setCross(goodX, goodY);				// then Z = XxY
			
			// create matrices from the good vectors
			float[][] goodM = {{(float)goodX.x(), (float)goodY.x(), (float)goodZ.x()}, {(float)goodX.y(), (float)goodY.y(), (float)goodZ.y()}, {(float)goodX.z(), (float)goodY.z(), (float)goodZ.z()}};
			
			// create matrix for the current vectors
			V3D cx = head.getXVector();
			V3D cy = head.getYVector();
			V3D cz = head.getZVector();
			float[][] currM = {{(float)cx.x(), (float)cy.x(), (float)cz.x()}, {(float)cx.y(), (float)cy.y(), (float)cz.y()}, {(float)cx.z(), (float)cy.z(), (float)cz.z()}};
			
			// compute angle and axis to rotate by
			
			float[] axis = new float[3];
			// Finds the single rotation from the current frame to the target frame, so spread over
			// t ticks it ends aligned at the next log.
			float spin = Calc.computeAxisAngleOpt(currM, goodM, 0, axis, 0);
			
			float[][] rotation = Calc.makeEulerMatrix(axis, spin);
			V3D test = cx.clone();
			Calc.rotationMatrixPostMultiplyOpt(rotation, test.p);	// rotate the local test vector by the matrix to see how close it is to the intended vector.
			head.setSpin(new V3D(axis,0), -spin / t);
			
			// Keeps the leftover distance, which is used below to place the tail between logs.
			accumulator -= LOG_DIST;
			
			// finally record log for future copies
			logBuffer[nextIndex] = new TimeRecord();
			nextIndex = (nextIndex + 1) % logBuffer.length;			// advance to the next index
			
			dert = true;
		}
		
		if(dert)
			adjustTailOrientations(0.25);	// new logs were recorded, so nudge the tail orientations toward them
		
		for(int i = 0; i < NUM_TAIL_SEGMENTS; i++)
		{
			int index = Calc.cyclic(nextIndex-1+LOGS_PER_SEGMENT*(-NUM_TAIL_SEGMENTS+i), logBuffer.length);
			int nIndex = Calc.cyclic(nextIndex+LOGS_PER_SEGMENT*(-NUM_TAIL_SEGMENTS+i), logBuffer.length);
			
			float refspd = logBuffer[index].tAvgSpd;

			// Scales the logged spin by current speed over logged average speed so segments turn
			// at the same rate per unit of distance as the head did.
			if(logBuffer[index].tSpin != 0 && refspd > 0)
				tail[i].m.setSpin(logBuffer[index].tSpinAxis, logBuffer[index].tSpin * spd / refspd);
			else
				tail[i].m.setSpin(null, 0);
			
			// Interpolates between the log and the next one by the fraction of LOG_DIST covered
			// since the last boundary.
			tail[i].m.pos.set(logBuffer[index].tPos).makeAverage(logBuffer[nIndex].tPos, accumulator/LOG_DIST);
			tail[i].m.speed.set(tail[i].m.getXVector()).multiply(spd);
			tail[i].m.transformationChanged((byte)5);
		}
	}
	
	// computes the offset in the z direction from the center for the head position
	// this number oscillates periodically
	private double computeZOffset(double dir)
	{
		// Three full up-and-down cycles per circuit, amplitude 330.
		return 55*6.0*Math.sin(dir*3);
	}
	
	private float computeAcc(float v0, float v1, float t)
	{
		// Constant acceleration that moves from v0 to v1 in time t.
		return (v1-v0)/t;
	}
	
	// given the current speed v0 and the desired speed v1, compute the time needed to cover distance s under constant acceleration.
	private float computeTime(float v0, float v1, float s)
	{
		// Uses the average of the start and end speeds, e.g. 2*80/(0+12) ≈ 13.3.
		return (2*s)/(v0+v1);
	}

	@Override
	public void render()
	{
		super.render();
	}
}
