/*
 * Calls Retry() again and again until a call leaves `failed` false or the retry budget runs out,
 * pausing between attempts. Subclasses signal failure by setting `failed` inside Retry().
 */
package nz.co.valdavio.regionals.util;

public abstract class SmudgeRetryObject<T> {

	public boolean failed = false;
	private int mNumberOfRetries;
	private int mMillisBetweenRetries;

	public SmudgeRetryObject(int numberOfRetries, int millisBetweenTries) {
		mNumberOfRetries = numberOfRetries;
		mMillisBetweenRetries = millisBetweenTries;
	}

	public void Fail() {
	}

	public void FirstFail() {
	}

	public void FinalFail() {
	}

	public abstract T Retry();

	public synchronized T doRetry() {
		failed = false;
		T result = null;

		boolean doAgain = true;
		boolean firstTry = true;
		do {
			result = this.Retry();
			// With numberOfRetries 2 and three failures, FirstFail runs once, Fail three times,
			// then FinalFail, and null is returned.
			doAgain = failed;
			if (doAgain) {
				if (firstTry) {
					FirstFail();
				}
				firstTry = false;
				Fail();
				// The budget is decremented on the object itself, so later doRetry calls start
				// with what is left.
				if (mNumberOfRetries > 0) {
					mNumberOfRetries--;

					if (mMillisBetweenRetries > 0) {
						try {
							Thread.sleep(mMillisBetweenRetries);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					FinalFail();
					result = null;
					break;
				}
			}
		} while (doAgain);
		return result;
	}

}
