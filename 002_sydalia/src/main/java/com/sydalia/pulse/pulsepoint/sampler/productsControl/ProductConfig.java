/*
 * Holds one product's availability and access settings, validated once at construction and
 * read-only afterwards. Three shorthand constructors fix the availability kind to AVAILABLE, TIMED
 * or REGULAR. They fill the remaining fields with neutral values and delegate to the full
 * constructor, which checks ranges and throws IllegalProductOperationException on bad input.
 * Static helpers turn kind and access codes into names used in messages and in comparisons.
 */
package com.sydalia.pulse.pulsepoint.sampler.productsControl;

public class ProductConfig {

    /**
     * Availability kinds; the full constructor accepts only values 1 to 3.
     */
    public final static int AVAILABLE_KIND = 1;
    public final static int TIMED_KIND = 2;
    public final static int REGULAR_KIND = 3;

    /**
     * Access kinds; the full constructor accepts only values 0 to 3.
     */
    public final static int NO_ACCESS = 0;
    public final static int HOSTNAME_ACCESS = 1;
    public final static int FOCAL_ACCESS = 2; // Focal Server
    public final static int INSTALLATION_ACCESS = 3;

    private String productCode;
    private int availabilityKind;

    /**
     * These initializers never survive, because every constructor ends in the full one, which
     * either throws or assigns every field.
     */
    private int accessKind = NO_ACCESS;
    private String keepAliveAPI = "";
    private String serverName = "";
    private String messageCode = "";
    private int maxFailsAllowed = 0;
    private long keepAliveInterval = 1;
    private int maxThreadsAllowed = -1;
    private String installationId;
    private long timeOut = 0;
    /** 
     * Returns the name of the given availability kind.
     */
    public static String getAvailabilityKindString(final int kind) {
        String retVal;
    
        // CheckableProductAvailability compares its product type with these names, so TIMED_KIND
        // must keep mapping to TIMED and REGULAR_KIND to REGULAR. Any other value, such as 0,
        // gives UNKNOWN.
        switch (kind) {
            case AVAILABLE_KIND:
                retVal = "AVAILABLE";
                break;
            case TIMED_KIND:
                retVal = "TIMED";
                break;
            case REGULAR_KIND:
                retVal = "REGULAR";
                break;
    
            default:
                retVal = "UNKNOWN";
                break;
        }
    
        return retVal;
    }

    /** 
     * Returns the name of the given access kind.
     */
    public static String getAccessKindString(final int kind) {
        String retVal;
    
        // Out-of-range values get the same name as NO_ACCESS, so 7 and 0 both print NO ACCESS
        // (DEFAULT), including in the validation error text.
        switch (kind) {
        case NO_ACCESS:
            retVal = "NO ACCESS (DEFAULT)";
            break;
        case HOSTNAME_ACCESS:
            retVal = "HOSTNAME_ACCESS";
            break;
        case FOCAL_ACCESS:
            retVal = "FOCAL_ACCESS";
            break;
        case INSTALLATION_ACCESS:
            retVal = "INSTALLATION_ACCESS";
            break;
        default:
            retVal = "NO ACCESS (DEFAULT)";
            break;
        }
    
        return retVal;
    }

    /**
     * AVAILABLE product with no access: fail limit 0, keep-alive interval 1 (the smallest value
     * validation allows), timeout 0 and empty strings.
     */
    public ProductConfig(final String productCodeParam,// AVAILABLE_KIND & accessKind==NO_ACCESS
                final int maxThreadsAllowedParam)throws IllegalProductOperationException {

        this(NO_ACCESS, productCodeParam, AVAILABLE_KIND, "", "", "", 0, 1,
                maxThreadsAllowedParam, "", 0);
    }

    /**
     * TIMED product with no access. Only the fail limit, keep-alive interval and thread limit come
     * from the caller, and the first two are range-checked by the full constructor.
     */
    public ProductConfig(final String productCodeParam,// TIMED_KIND 
                         final int maxFailsAllowedParam,
                         final long keepAliveIntervalParam,
                         final int maxThreadsAllowedParam)// & accessKind==NO_ACCESS
        throws IllegalProductOperationException {

        this(NO_ACCESS, productCodeParam, TIMED_KIND, "", "", "",
             maxFailsAllowedParam, keepAliveIntervalParam, maxThreadsAllowedParam,
             "", 0);
    }

    /**
     * REGULAR product; the caller chooses the access kind and supplies the keep-alive, server,
     * installation and timeout settings.
     */
    public ProductConfig(final int accessKindParam,
                         final String productCodeParam,// REGULAR_KIND
                         final String keepAliveAPIParam,
                         final String serverNameParam,
                         final String messageCodeParam,
                         final int maxFailsAllowedParam,
                         final long keepAliveIntervalParam,
                         final int maxThreadsAllowedParam,
                         final String installationIdParam,
                         final long timeOutParam) throws IllegalProductOperationException {

        this(accessKindParam, productCodeParam, REGULAR_KIND, keepAliveAPIParam,
             serverNameParam, messageCodeParam, maxFailsAllowedParam,
             keepAliveIntervalParam, maxThreadsAllowedParam, installationIdParam,
             timeOutParam);
    }

    public ProductConfig(final int accessKindParam,
                  final String productCodeParam,
                  final int availabilityKindParam, final String keepAliveAPIParam,
                  final String serverNameParam, final String messageCodeParam, 
                  final int maxFailsAllowedParam,
                  final long keepAliveIntervalParam,
                  final int maxThreadsAllowedParam, final String installationIdParam,
                  final long timeOutParam) throws IllegalProductOperationException {
        // Rejects access kinds outside 0 to 3, availability kinds outside 1 to 3, negative fail
        // limits or timeouts, and keep-alive intervals below 1, so an interval of 0 throws.
        // maxThreadsAllowed and the string fields are not checked, so null strings pass.
        if ((accessKindParam < 0) || (accessKindParam > INSTALLATION_ACCESS)
                || (availabilityKindParam < AVAILABLE_KIND)
                || (availabilityKindParam > REGULAR_KIND)
                || (maxFailsAllowedParam < 0)
                || (keepAliveIntervalParam < 1) || (timeOutParam < 0))
            throw new IllegalProductOperationException("Invalid parameter : accessKind[0..3]:" +
                                                       getAccessKindString(accessKindParam) +
                                                       " availabilityKind[1..3]:" +
                                                       availabilityKindParam +
                                                       " maxFailsAllowed[0..N]:" +
                                                       maxFailsAllowedParam +
                                                       " keepAliveInterva[1..N]:" +
                                                       keepAliveIntervalParam +
                                                       " timeOut[0..N]:" +
                                                       timeOutParam);

        // Fields are assigned only after validation has passed.
        accessKind = accessKindParam;
        productCode = productCodeParam;
        availabilityKind = availabilityKindParam;
        keepAliveAPI = keepAliveAPIParam;
        serverName = serverNameParam;
        messageCode = messageCodeParam;
        maxFailsAllowed = maxFailsAllowedParam;
        keepAliveInterval = keepAliveIntervalParam;
        maxThreadsAllowed = maxThreadsAllowedParam;
        installationId = installationIdParam;
        timeOut = timeOutParam;

    }

    public int getAccessKind() {
        return accessKind;
    }

    public String getCode() {
        return productCode;
    }

    public int getAvailabilityKind() {
        return availabilityKind;
    }

    public String getServerName() {
        return serverName;
    }

    public String getMessageCode() {
        return messageCode;
    }

    public String getKeepAliveAPI() {
        return keepAliveAPI;
    }

    public int getMaxFailsAllowed() {
        return maxFailsAllowed;
    }

    public long getKeepAliveInterval() {
        return keepAliveInterval;
    }

    /**
     * Stored as given; no range is enforced, and the field would hold -1 only if a caller passed
     * it.
     */
    public int getMaxThreadsAllowed() {

        return maxThreadsAllowed;
    }

    public long getTimeOut() {

        return timeOut;
    }

    /**
     * Empty for the AVAILABLE and TIMED shorthand constructors.
     */
    public String getInstallationId() {

        return installationId;
    }

}
