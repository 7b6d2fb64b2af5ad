package se.branefen.gpsorientering;

import android.widget.RadioGroup;

final class PremiumRadioListener implements RadioGroup.OnCheckedChangeListener {

    final PremiumPurchaseActivity activity;

    PremiumRadioListener(PremiumPurchaseActivity activity) {
        this.activity = activity;
    }

    /**
     * The plans map as 1 to monthly, 2 to yearly and 3 to lifetime, each with its own SKU. If none
     * of the three is checked, the previous plan and SKU stay, but updateSelection still runs.
     */
    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        if (activity.monthlyButton.isChecked()) {
            activity.selectedPlan = 1;
            activity.selectedSku = activity.monthlySku;
        } else if (activity.yearlyButton.isChecked()) {
            activity.selectedPlan = 2;
            activity.selectedSku = activity.yearlySku;
        } else if (activity.lifetimeButton.isChecked()) {
            activity.selectedPlan = 3;
            activity.selectedSku = activity.lifetimeSku;
        }
        activity.updateSelection();
    }
}
