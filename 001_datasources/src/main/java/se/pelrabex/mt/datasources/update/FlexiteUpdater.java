package se.pelrabex.mt.datasources.update;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Removes flow rules that repeat another rule's source and destination activity pair.
 */
public class FlexiteUpdater {

    private Connection connection;
    private UpdateProgressBar progressBar;
    private Statement stat;
    private ResultSet rs;

    public FlexiteUpdater(Connection connection,
                          UpdateProgressBar progressBar) {
        this.connection = connection;
        this.progressBar = progressBar;
    }

    /**
     * Groups rules by (fk_src_act, fk_dest_act) and keeps one rule per group. Rules referenced by
     * flow_rule_custom are all kept; when there is none, the first rule in query order is kept. All
     * other rules in the group are deleted in one statement.
     */
    public void removeDuplicateFlowRules() throws Exception {
        this.progressBar.setProgressText("Updating flow rules...");
        stat = this.connection.createStatement();
        // Get all flow rules referenced by the custom rules
        Set<Long> usedAsFK = new HashSet<Long>();
        String query = "SELECT fk_flow_rule FROM flow_rule_custom";
        rs = stat.executeQuery(query);
        while (rs.next()) {
            usedAsFK.add(rs.getLong("fk_flow_rule"));
        }
        this.rs.close();

        // Group flow rules by src_act + dest_act combination
        Map<FlowRuleID, List<Long>> groups = new HashMap<FlowRuleID, List<Long>>();
        Set<Long> removed = new HashSet<Long>();
        query = "SELECT flow_rule_id, fk_src_act, fk_dest_act FROM flow_rule";
        rs = stat.executeQuery(query);
        while (rs.next()) {
            // Equality ignores id, so the key stored first stands for the whole group, and later
            // rows with the same pair only add their id to its list.
            FlowRuleID id = new FlowRuleID();
            id.id = rs.getLong("flow_rule_id");
            id.srcId = rs.getLong("fk_src_act");
            id.destId = rs.getLong("fk_dest_act");
            List<Long> list = groups.get(id);
            if (list == null) {
                list = new ArrayList<Long>();
                groups.put(id, list);
            }
            list.add(id.id);
        }
        this.rs.close();
        // Every referenced rule is taken out of the list, so no rule that a custom rule points at
        // is deleted.
        for (List<Long> idList : groups.values()) {
            // Every list is created holding one id, so this guard only protects remove(0) below.
            if (idList.isEmpty()) {
                continue;
            }
            boolean foundFK = false;
            Iterator<Long> it = idList.iterator();
            while (it.hasNext()) {
                if (usedAsFK.contains(it.next())) {
                    it.remove();
                    foundFK = true;
                }
            }
            if (!foundFK) {
                idList.remove(0);
            }
            removed.addAll(idList);
        }
        // idList cannot handle an empty collection, so the delete is skipped when there is nothing
        // to remove.
        if (!removed.isEmpty()) {
            stat.executeUpdate("DELETE FROM flow_rule WHERE flow_rule_id IN " + idList(removed));
        }
        stat.close();
    }

    /**
     * Builds a SQL list such as "(4,7,9)" with duplicates dropped and no fixed order. The input
     * must not be empty, because the first next() would throw.
     */
    protected String idList(Collection<Long> idList) {
        idList = new HashSet<Long>(idList);
        StringBuffer buf = new StringBuffer();
        Iterator<Long> it = idList.iterator();
        buf.append("(" + it.next());
        while (it.hasNext()) {
            buf.append("," + it.next());
        }
        buf.append(")");
        return buf.toString();
    }

    private class FlowRuleID {
        public long id;
        public long srcId;
        public long destId;

        @Override
        public int hashCode() {
            // Folds each 64-bit id to 32 bits, as Long.hashCode does. For srcId=1 and destId=2:
            // 97*3=291, 291+1=292, 97*292=28324, 28324+2=28326.
            int hash = 3;
            hash = 97 * hash + (int) (this.srcId ^ (this.srcId >>> 32));
            hash = 97 * hash + (int) (this.destId ^ (this.destId >>> 32));
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            // Uses only srcId and destId, matching hashCode, so rules with the same pair count as
            // one key.
            FlowRuleID otherRuleID = (FlowRuleID) other;
            return this.srcId == otherRuleID.srcId && this.destId == otherRuleID.destId;
        }
    }
}
