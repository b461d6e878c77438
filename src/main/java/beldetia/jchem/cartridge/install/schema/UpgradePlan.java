package beldetia.jchem.cartridge.install.schema;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The steps that upgrade the cartridge's schema objects, executed in order.
 */
public class UpgradePlan {

    private final List<UpgradeStep> steps = new ArrayList<UpgradeStep>();

    void addSteps(List<UpgradeStep> newSteps) {
        steps.addAll(newSteps);
    }

    public void execute() throws SQLException {
        for (int i = 0; i < steps.size(); i++) {
            steps.get(i).perform(i + 1);
        }
    }

    /**
     * @return the steps, one numbered step a line
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < steps.size(); i++) {
            b.append(i + 1).append(". ").append(steps.get(i)).append(System.lineSeparator());
        }
        return b.toString();
    }
}
