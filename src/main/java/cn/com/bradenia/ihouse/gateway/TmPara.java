/*
 * Software timer polled through checktm, either with a fixed period or with a doubling interval
 * that switches itself off at a maximum.
 */
package cn.com.bradenia.ihouse.gateway;

import java.util.Date;

public class TmPara {
	private boolean _isValid;
	private long _startm;
	private long _interval;
	private long _maxTM;
	
	public TmPara(boolean isValid, long startm, long interval, long maxTM) {
		init(isValid, startm, interval, maxTM);
	}
	
	public void init(boolean isValid, long startm, long interval, long maxTM) {
		_isValid = isValid;
		_startm = startm;
		_interval = interval;
		_maxTM = maxTM;
	}

	/**
	 * Example with interval 1000 and max 5000: after 1000 ms it returns true and the interval
	 * becomes 2000. The next due call also returns true, with 4000. The call after that doubles to
	 * 8000, which is at least 5000, so it returns false and clears validity; callers therefore
	 * check isValid first.
	 */
	public boolean checktm() {
		boolean expired = false;
		Date date = new Date();
		long curtm = date.getTime();
		if ((curtm - _startm) >= _interval) {
			_startm = curtm;
			if (_maxTM == 0) {
				expired = true;
			} else {
				_interval = _interval * 2;
				if (_interval < _maxTM) {
					expired = true;
				} else {
					this._isValid = false;
				}
			}
		}
		return expired;
	}

	public boolean isValid() {
		return _isValid;
	}

	public void setValid(boolean flag) {
		this._isValid = flag;
	}

	public long getStartm() {
		return _startm;
	}

	public void setStartm(long startm) {
		this._startm = startm;
	}

	public long getInterval() {
		return _interval;
	}

	public void setInterval(long interval) {
		this._interval = interval;
	}
	
}
