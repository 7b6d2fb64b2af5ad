package se.branefen.gpsorientering;

/**
 * The entry of one rogaining result (race type 2): as the standard entry, with the points of each
 * control taken.
 */
public class ResultEntryRogainerTableActivity extends ResultEntryStandardTableActivity {

    public ResultEntryRogainerTableActivity() {
        rogaining = true;
    }
}
