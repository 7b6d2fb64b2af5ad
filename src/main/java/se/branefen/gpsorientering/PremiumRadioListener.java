package se.branefen.gpsorientering;

import android.widget.RadioGroup;

final class PremiumRadioListener implements RadioGroup.OnCheckedChangeListener {

    final PremiumPurchaseActivity activity;

    PremiumRadioListener(PremiumPurchaseActivity activity) {
        this.activity = activity;
    }

    /**
     * The products map as 1 to the ten-day pass, 2 to monthly and 3 to yearly, each with its title.
     * If none of the three is checked, the previous product and title stay, but updateButtons
     * still runs.
     */
    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        if (activity.timeLimitedRadio.isChecked()) {
            activity.selectedProduct = 1;
            activity.selectedTitle = activity.getString(R.string.ten_day_pass);
        } else if (activity.monthlyRadio.isChecked()) {
            activity.selectedProduct = 2;
            activity.selectedTitle = activity.getString(R.string.monthly_payment);
        } else if (activity.yearlyRadio.isChecked()) {
            activity.selectedProduct = 3;
            activity.selectedTitle = activity.getString(R.string.yearly_payment);
        }
        activity.updateButtons();
    }
}
