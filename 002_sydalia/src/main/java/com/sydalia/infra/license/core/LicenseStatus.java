package com.sydalia.infra.license.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.PsDateFormat;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

/**
 * The state of an agent's license by its expiration date: not licensed (no license, or a date
 * that cannot be read), expired, about to expire (within ABOUT_TO_EXPIRE_DAYS) or valid.
 */
public class LicenseStatus {
	public static final String NOT_LICENSED = "N_L";
	public static final String EXPIRED = "E";
	public static final String ABOUT_TO_EXPIRE = "A_T_E";
	public static final String VALID = "V";

	public static final int ABOUT_TO_EXPIRE_DAYS = 30;
	private static final long DAY = 86400000L;

	/** The end of the license in milliseconds, null when not licensed. */
	private Long m_expiration;
	private UiLanguage m_language;

	/**
	 * @param expirationDate milliseconds, or a date as the Infra DB writes it; empty when no
	 *        license matched
	 */
	public LicenseStatus(String expirationDate, UiLanguage language) {
		m_language = language;
		m_expiration = parse(expirationDate);
	}

	private static Long parse(String expirationDate) {
		if (expirationDate == null || expirationDate.trim().length() == 0) {
			return null;
		}
		String text = expirationDate.trim();
		try {
			// Text made only of digits is taken as milliseconds. Anything else goes through
			// PsDateFormat, and a parse failure counts as not licensed.
			if (text.matches("\\d+")) {
				return Long.valueOf(text);
			}
			return Long.valueOf(PsDateFormat.parse(text).getTime());
		} catch (Exception e) {
			return null;
		}
	}

	public boolean valid() {
		// The license is still valid at the very millisecond of its expiration.
		return m_expiration != null && System.currentTimeMillis() <= m_expiration.longValue();
	}

	public boolean aboutToExpire() {
		// ABOUT_TO_EXPIRE_DAYS * DAY is computed as a long: 30 × 86400000 = 2592000000 ms.
		return valid() && (m_expiration.longValue() - System.currentTimeMillis()) <= ABOUT_TO_EXPIRE_DAYS * DAY;
	}

	/**
	 * @return the whole days until the license ends, negative once it has
	 * @throws InfraException for an agent without a license
	 */
	public int daysToExpire() throws PssInternalException {
		if (m_expiration == null) {
			throw new InfraException(null, "not licensed");
		}
		// The division truncates toward zero: 1.5 days left gives 1, and 0.5 days past the end
		// gives 0, not -1.
		return (int) ((m_expiration.longValue() - System.currentTimeMillis()) / DAY);
	}

	/**
	 * @return true when the license ends within the days (or has ended, or there is none)
	 */
	public boolean expires(int days) throws PssInternalException {
		if (m_expiration == null) {
			return true;
		}
		return daysToExpire() <= days;
	}

	public String getStatusIndicator() {
		if (m_expiration == null) {
			return NOT_LICENSED;
		}
		// This is checked before aboutToExpire, which holds only for a valid license.
		if (!valid()) {
			return EXPIRED;
		}
		if (aboutToExpire()) {
			return ABOUT_TO_EXPIRE;
		}
		return VALID;
	}

	/**
	 * @return valid, expired, about to expire or not licensed, in the language
	 */
	public String getLicenseStatusDescription() {
		String indicator = getStatusIndicator();
		String text;
		try {
			text = new UiMessageConstants(m_language).getConstant("IN_LICENSE_STATUS_" + indicator);
		} catch (PssInternalException e) {
			text = "_";
		}
		// A constant that starts with "_", or a failed lookup, falls back to the English texts
		// below.
		if (!text.startsWith("_")) {
			return text;
		}
		if (indicator.equals(NOT_LICENSED)) {
			return "not licensed";
		}
		if (indicator.equals(EXPIRED)) {
			return "expired";
		}
		if (indicator.equals(ABOUT_TO_EXPIRE)) {
			return "about to expire";
		}
		return "valid";
	}
}
