package beldetia.jchem.cartridge.install.schema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Orders the upgrade steps of schema objects by the dependencies among the objects of the new version (from
 * ALL_DEPENDENCIES): an object's steps come after those of the objects it references. Objects with no
 * dependency between them follow the order of their kinds: sequences, types, packages, functions and
 * procedures, operators, index types, then the bodies and triggers.
 */
class SchemaObjectDependencies {

    private static final Logger logger = Logger.getLogger(SchemaObjectDependencies.class.getName());

    private static final List<String> TYPE_ORDER = List.of("SEQUENCE", "TYPE", "PACKAGE", "FUNCTION",
            "PROCEDURE", "OPERATOR", "INDEXTYPE", "TYPE BODY", "PACKAGE BODY", "TRIGGER");

    /** The objects each object of the new version references. */
    private final Map<SchemaObjectId, Set<SchemaObjectId>> references = new HashMap<>();

    void build(Schema newVersion) throws SQLException {
        String sql = "select type, name, referenced_type, referenced_name from all_dependencies"
                + " where owner = upper(?) and referenced_owner = upper(?)";
        try (PreparedStatement pstmt = newVersion.getConnection().prepareStatement(sql)) {
            pstmt.setString(1, newVersion.getUsername());
            pstmt.setString(2, newVersion.getUsername());
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    references.computeIfAbsent(new SchemaObjectId(rs.getString(1), rs.getString(2)),
                            k -> new HashSet<>()).add(new SchemaObjectId(rs.getString(3), rs.getString(4)));
                }
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(references.size() + " object(s) of " + newVersion.getUsername() + " reference others");
        }
    }

    /**
     * @return the index types' steps dropping operator bindings, then the objects' upgrade steps, referenced
     *     objects first
     */
    List<UpgradeStep> getUpgradeSteps(List<SchemaObject> allObjects) throws Exception {
        List<SchemaObject> sorted = new ArrayList<>(allObjects);
        Collections.sort(sorted, Comparator.comparingInt(o -> rank(o.id.getType())));
        Map<SchemaObjectId, SchemaObject> byId = new HashMap<>();
        List<UpgradeStep> steps = new ArrayList<>();
        for (SchemaObject o : sorted) {
            byId.putIfAbsent(o.id, o);
            if (o instanceof IndexType) {
                steps.addAll(((IndexType) o).getDropBindingsSteps());
            }
        }
        Set<SchemaObjectId> done = new HashSet<>();
        for (SchemaObject o : sorted) {
            addSteps(o, byId, done, steps);
        }
        return steps;
    }

    private void addSteps(SchemaObject o, Map<SchemaObjectId, SchemaObject> byId, Set<SchemaObjectId> done,
            List<UpgradeStep> steps) throws Exception {
        if (!done.add(o.id)) {
            return;
        }
        for (SchemaObjectId ref : references.getOrDefault(o.id, Collections.emptySet())) {
            if (byId.containsKey(ref)) {
                addSteps(byId.get(ref), byId, done, steps);
            }
        }
        steps.addAll(o.getUpgradeSteps());
    }

    private static int rank(String type) {
        int rank = TYPE_ORDER.indexOf(type);
        return rank < 0 ? TYPE_ORDER.size() : rank;
    }
}
