package com.example.fredtechsystem;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.widget.ListAdapter;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The payment dropdown of the checkout dialogs (CartActivity, restaurant PaymentDialog). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PaymentPickerTest {

    @Test
    public void eachPaymentCodeRoundTripsThroughThePicker() {
        MaterialAutoCompleteTextView view = new MaterialAutoCompleteTextView(new ContextThemeWrapper(
                RuntimeEnvironment.getApplication(), R.style.Theme_FredTechSystem));
        PaymentPicker.setup(view);
        // Cash is preselected, so the cash field shows when the dialog opens.
        assertEquals("01", PaymentPicker.codeFrom(view));

        ListAdapter items = view.getAdapter();
        assertEquals(PaymentMethods.ALL_CODES.length, items.getCount());
        for (int i = 0; i < items.getCount(); i++) {
            view.setText(items.getItem(i).toString(), false);
            String code = PaymentPicker.codeFrom(view);
            // The stored code is what the invoice history and the PDF show again.
            assertEquals(PaymentMethods.ALL_CODES[i], code);
            assertEquals(view.getText().toString(), PaymentMethods.label(code));
        }
        assertEquals(PaymentMethods.label("01"), PaymentMethods.label(null));
    }
}
