/*
 * Immutable value for one grouping rule: a pattern definition, group and rule ids, volume and SLA
 * flags and a dollar value. Two sentinel instances stand for "not found" and "not available".
 * matches tests text against a Like built from the definition, and getStringValue renders the
 * comma-separated result used by callers. toString output can be read back by parseGroupingRule.
 * Serialization always goes through SerializationProxy, which rebuilds the rule through the
 * constructor so the transient matcher is recreated.
 */
package com.sydalia.insight.shared.stc;

import com.sydalia.insight.grouping.Like;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public final class GroupingRule implements Serializable {
    private static final long serialVersionUID = -1310720740173209822L;
    /**
     * Sentinels: getStringValue yields "" for NOT_FOUND and "N/A" for NOT_AVAILABLE; both build
     * their Like from a null definition.
     */
    public static final GroupingRule NOT_FOUND = new GroupingRule(true, false, null, null, null, false, false, 0);
    public static final GroupingRule NOT_AVAILABLE = new GroupingRule(
            false, true, null, null, null, false, false, 0);

    private final boolean notFound;
    private final boolean notAvailable;

    private final String definition;
    private final String groupId;
    private final String ruleId;
    private final boolean forVolume;
    private final boolean forSla;
    private final float forDollarValue;
    /**
     * Derived from definition in the constructor; it is transient because readResolve calls the
     * constructor again, which builds a fresh one.
     */
    private final transient Like like;

    private GroupingRule(boolean isNotFound,
                         boolean isNotAvailable,
                         String aDefinition,
                         String aGroupId,
                         String aRuleId,
                         boolean aForVolumeFlag,
                         boolean aForSlaFlag,
                         float aDollarValue) {
        notFound = isNotFound;
        notAvailable = isNotAvailable;
        definition = aDefinition;
        groupId = aGroupId;
        ruleId = aRuleId;
        forVolume = aForVolumeFlag;
        forSla = aForSlaFlag;
        forDollarValue = aDollarValue;
        like = new Like(definition, '\\', false);
    }

    public static GroupingRule newRule(String aDefinition,
                                       String aGroupId,
                                       String aRuleId,
                                       boolean aForVolumeFlag,
                                       boolean aForSlaFlag,
                                       float aDollarValue) {
        return new GroupingRule(false, false, aDefinition, aGroupId, aRuleId, aForVolumeFlag, aForSlaFlag, aDollarValue);
    }

    /**
     * Reads the toString format back. It takes the text between the first '[' and the first ']'
     * and splits on the field labels, each with an optional ", " before it. The text before
     * "definition=" is empty, so fields[0] is "" and fields[1..6] hold the values. For example
     * "GroupingRule[definition=a%, groupId=G1, ruleId=R1, forVolume=true, forSla=false,
     * dollarValue=2.5]" gives "a%", "G1", "R1", true, false, 2.5f. Values must not contain ']' or
     * a label, and a null field comes back as the text "null". The sentinel flags are not encoded,
     * so the result is always an ordinary rule.
     */
    public static GroupingRule parseGroupingRule(String aString) {
        String[] fields = aString.substring(aString.indexOf('[') + 1, aString.indexOf(']'))
                .split("(, )?(definition|groupId|ruleId|forVolume|forSla|dollarValue)=");

        return newRule(
                fields[1],
                fields[2],
                fields[3],
                fields[4].equals("true"),
                fields[5].equals("true"),
                Float.parseFloat(fields[6]));
    }

    public boolean matches(String aText) {
        return like.compare(aText);
    }

    /**
     * For an ordinary rule with ids G1 and R1, volume true and SLA false, this yields "G1,R1,1,0,"
     * followed by the dollar value as formatted by CollectorUtils.toString.
     */
    public String getStringValue() {
        return notFound
                ? ""
                : notAvailable
                        ? "N/A"
                        : new StringBuffer()
                                .append(groupId)
                                .append(",")
                                .append(ruleId)
                                .append(",")
                                .append(forVolume ? 1 : 0)
                                .append(",")
                                .append(forSla ? 1 : 0)
                                .append(",")
                                .append(CollectorUtils.toString(forDollarValue))
                                .toString();
    }

    public String toString() {
        return new StringBuffer()
                .append("GroupingRule[definition=").append(definition)
                .append(", groupId=").append(groupId)
                .append(", ruleId=").append(ruleId)
                .append(", forVolume=").append(forVolume)
                .append(", forSla=").append(forSla)
                .append(", dollarValue=").append(forDollarValue)
                .append(']')
                .toString();
    }

    /**
     * definition is not compared, so two rules differing only in their pattern are equal; hashCode
     * uses the same fields.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GroupingRule)) return false;

        GroupingRule that = (GroupingRule) o;

        if (groupId != null ? !groupId.equals(that.groupId) : that.groupId != null) return false;
        if (ruleId != null ? !ruleId.equals(that.ruleId) : that.ruleId != null) return false;
        if (Float.compare(that.forDollarValue, forDollarValue) != 0) return false;
        if (forSla != that.forSla) return false;
        if (forVolume != that.forVolume) return false;
        if (notAvailable != that.notAvailable) return false;
        if (notFound != that.notFound) return false;

        return true;
    }

    public int hashCode() {
        int result;
        result = (groupId != null ? groupId.hashCode() : 0);
        result = 31 * result + (ruleId != null ? ruleId.hashCode() : 0);
        result = 31 * result + (forVolume ? 1 : 0);
        result = 31 * result + (forSla ? 1 : 0);
        // Both +0.0f and -0.0f hash to 0 here, because -0.0f != +0.0f is false.
        result = 31 * result + (forDollarValue != +0.0f ? Float.floatToIntBits(forDollarValue) : 0);
        result = 31 * result + (notFound ? 1 : 0);
        result = 31 * result + (notAvailable ? 1 : 0);
        return result;
    }

    /**
     * The proxy, not the rule itself, is written to the stream.
     */
    private Object writeReplace() {
        return new SerializationProxy(this);
    }

    /**
     * Rejects a stream holding a GroupingRule directly instead of a proxy, so every deserialized
     * rule goes through the constructor.
     */
    private void readObject(ObjectInputStream aStream) throws InvalidObjectException {
        throw new InvalidObjectException("Proxy required");
    }

    private static class SerializationProxy implements Serializable {
        private static final long serialVersionUID = -9064143979112837558L;

        private final boolean notFound;
        private final boolean notAvailable;

        private final String definition;
        private final String groupId;
        private final String ruleId;
        private final boolean forVolume;
        private final boolean forSla;
        private final float forDollarValue;

        SerializationProxy(GroupingRule aGroupingRule) {
            this.notFound = aGroupingRule.notFound;
            this.notAvailable = aGroupingRule.notAvailable;
            this.definition = aGroupingRule.definition;
            this.groupId = aGroupingRule.groupId;
            this.ruleId = aGroupingRule.ruleId;
            this.forVolume = aGroupingRule.forVolume;
            this.forSla = aGroupingRule.forSla;
            this.forDollarValue = aGroupingRule.forDollarValue;
        }

        /**
         * Deserialized sentinels are new objects, not the NOT_FOUND or NOT_AVAILABLE constants, so
         * only equals, not ==, matches them.
         */
        private Object readResolve() {
            return new GroupingRule(
                    notFound,
                    notAvailable,
                    definition,
                    groupId,
                    ruleId,
                    forVolume,
                    forSla,
                    forDollarValue);
        }
    }
}
