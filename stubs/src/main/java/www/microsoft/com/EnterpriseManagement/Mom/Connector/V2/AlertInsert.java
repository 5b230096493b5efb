/*
 * Stand-in for the generated web-service client of the Microsoft Operations Manager connector
 * service, V2 (no registry serves it, and the server can't be had here). Only the members the
 * program calls; the calls go to the given endpoint through Axis, as SOAP document/literal.
 */
package www.microsoft.com.EnterpriseManagement.Mom.Connector.V2;

import java.io.Serializable;
import java.util.Calendar;

import org.apache.axis.types.UnsignedByte;

/** One alert to insert. */
public class AlertInsert implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private String computerName;
    private String computerDomain;
    private String source;
    private String ownerName;
    private String ruleId;
    private String customField1;
    private Severity severity;
    private UnsignedByte resolutionState;
    private Calendar timeRaised;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getComputerName() { return computerName; }
    public void setComputerName(String computerName) { this.computerName = computerName; }
    public String getComputerDomain() { return computerDomain; }
    public void setComputerDomain(String computerDomain) { this.computerDomain = computerDomain; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String ownerName) { this.ownerName = ownerName; }
    public String getRuleId() { return ruleId; }
    public void setRuleId(String ruleId) { this.ruleId = ruleId; }
    public String getCustomField1() { return customField1; }
    public void setCustomField1(String customField1) { this.customField1 = customField1; }
    public Severity getSeverity() { return severity; }
    public void setSeverity(Severity severity) { this.severity = severity; }
    public UnsignedByte getResolutionState() { return resolutionState; }
    public void setResolutionState(UnsignedByte resolutionState) { this.resolutionState = resolutionState; }
    public Calendar getTimeRaised() { return timeRaised; }
    public void setTimeRaised(Calendar timeRaised) { this.timeRaised = timeRaised; }
}
