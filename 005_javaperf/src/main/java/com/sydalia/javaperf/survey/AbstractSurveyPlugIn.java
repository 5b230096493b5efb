package com.sydalia.javaperf.survey;

// Referenced classes of package com.sydalia.javaperf.survey:
// SurveyPlugIn

public abstract class AbstractSurveyPlugIn extends SurveyPlugIn {

	/**
	 * Subclasses in other packages extend this type, because the SurveyPlugIn constructor is
	 * package-private.
	 */
	protected AbstractSurveyPlugIn() {
	}
}
