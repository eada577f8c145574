package aws157.instancecontroller.util;

/**
 * Simple Stopwatch used to measure elapsed time.
 * 
 */

public class EmrStopWatch {
	
	long start;
	long stop;
	boolean stopped;
	
	public EmrStopWatch() {
		reset();
	}
	
	/*reset the stopwatch*/
	public void reset(){
		start = System.currentTimeMillis();
		stopped = false;
		stop = 0L;
	}
	
	/*stop the stopwatch*/
	public void stop(){
		stopped = true;
		stop = System.currentTimeMillis();
	}
	
	/*returns the total elapsed time since last (re)started*/
	public long elapsedTime(){
		// Before stop() this keeps growing; after stop() it is frozen until reset(). It uses the
		// wall clock, so clock changes skew it.
		return (stopped)?(stop - start):(System.currentTimeMillis() - start);
	}
	
	/*returns the total elapsed time in seconds*/
	public long elapsedSeconds(){
		// Truncates toward zero: 1999 ms gives 1.
		return elapsedTime() / 1000;
	}
}
