/*
 * Opens CustomerListActivity for one account with two customers inserted beforehand, then checks
 * the rows, the edit dialog's validation and save, and deletion. Rows are fetched with
 * ScreenKit.row given the expected item count and an index. stored() waits on the customer DAO
 * until it holds the expected number, so database assertions run only after the change has landed.
 */
package com.example.fredtechsystem;

import static com.example.fredtechsystem.ProductsKit.EMAIL;
import static com.example.fredtechsystem.ScreenKit.dialog;
import static com.example.fredtechsystem.ScreenKit.press;
import static com.example.fredtechsystem.ScreenKit.row;
import static com.example.fredtechsystem.ScreenKit.text;
import static com.example.fredtechsystem.TestSupport.app;
import static com.example.fredtechsystem.TestSupport.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.example.fredtechsystem.database.CustomerEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomerListActivityTest {

    private CustomerListActivity screen;
    private RecyclerView list;

    @Before
    public void open() throws Exception {
        TestSupport.signIn(app(), EMAIL);
        // Luis has id type "05", a phone and no email. Ana has "06", an email and no phone. Both
        // are stored before the screen is built.
        customer("Luis Pérez", "05", "1710034065", "099 123 4567", null);
        customer("ana Ruiz", "06", "AB12345", null, "ana@correo.ec");
        screen = Robolectric.buildActivity(CustomerListActivity.class).setup().get();
        list = screen.findViewById(R.id.recyclerViewCustomers);
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private static void customer(String name, String type, String doc, String phone, String email) throws Exception {
        CustomerEntity c = new CustomerEntity();
        c.userEmail = EMAIL;
        c.name = name;
        c.idType = type;
        c.document = doc;
        c.phone = phone;
        c.email = email;
        // The DAO insert runs through TestSupport.bg rather than directly on the test thread.
        TestSupport.bg(() -> db().customerDao().insertCustomer(c));
    }

    private List<CustomerEntity> stored(int count) {
        return TestSupport.await(db().customerDao().getCustomersByUser(EMAIL), l -> l.size() == count);
    }

    @Test
    public void listsTheAccountsCustomers() {
        // Ana, inserted second, is shown first and Luis second.
        View ana = row(list, 2, 0);
        assertEquals("ana Ruiz", text(ana, R.id.tvCustomerName));
        // The initial is uppercased even though the name starts with a lowercase letter.
        assertEquals("A", text(ana, R.id.tvCustomerInitial));
        assertEquals("Pasaporte: AB12345", text(ana, R.id.tvCustomerDoc));
        // A missing phone is shown as "—" and a missing email as "Sin correo".
        assertEquals("Telf: —", text(ana, R.id.tvCustomerPhone));
        assertEquals("ana@correo.ec", text(ana, R.id.tvCustomerEmail));
        View luis = row(list, 2, 1);
        assertEquals("Cédula: 1710034065", text(luis, R.id.tvCustomerDoc));
        assertEquals("Telf: 099 123 4567", text(luis, R.id.tvCustomerPhone));
        assertEquals("Sin correo", text(luis, R.id.tvCustomerEmail));
        assertEquals(View.GONE, screen.findViewById(R.id.tvEmptyCustomers).getVisibility());
    }

    @Test
    public void editRefusesBadInputThenSaves() {
        row(list, 2, 1).findViewById(R.id.btnEditCustomer).performClick();
        AlertDialog d = dialog();
        TextView name = d.findViewById(R.id.etEditClientName);
        TextView doc = d.findViewById(R.id.etEditClientDoc);
        TextView mail = d.findViewById(R.id.etEditClientEmail);
        assertEquals("Luis Pérez", name.getText().toString());
        // A name of only whitespace is rejected as empty.
        name.setText(" ");
        d.findViewById(R.id.btnSaveEdit).performClick();
        assertEquals("El nombre es obligatorio", String.valueOf(name.getError()));
        name.setText("Luis A. Pérez");
        doc.setText("1710034066");
        d.findViewById(R.id.btnSaveEdit).performClick();
        assertEquals("Cédula no válida", String.valueOf(doc.getError()));
        // An empty document gets its own message, separate from an invalid one.
        doc.setText("");
        d.findViewById(R.id.btnSaveEdit).performClick();
        assertEquals("Ingresa una cédula, RUC o pasaporte", String.valueOf(doc.getError()));
        // Worked: a 13-digit document is saved with idType TYPE_RUC, so the type follows the
        // document, while the untouched phone keeps its old value.
        doc.setText("1710034065001");
        mail.setText("luis@");
        d.findViewById(R.id.btnSaveEdit).performClick();
        assertEquals("Correo no válido", String.valueOf(mail.getError()));
        mail.setText("luis@correo.ec");
        d.findViewById(R.id.btnSaveEdit).performClick();
        // The dialog closes only once a save succeeds, which is why the test waits for it to
        // disappear.
        TestSupport.await(() -> !d.isShowing());
        assertEquals("Cliente actualizado con éxito", ShadowToast.getTextOfLatestToast());
        CustomerEntity luis = stored(2).get(1);
        assertEquals("Luis A. Pérez", luis.name);
        assertEquals(DocumentValidator.TYPE_RUC, luis.idType);
        assertEquals("1710034065001", luis.document);
        assertEquals("luis@correo.ec", luis.email);
        assertEquals("099 123 4567", luis.phone);
        // The row switches to the RUC label once the list reloads from the database.
        TestSupport.await(() -> "RUC: 1710034065001".equals(text(row(list, 2, 1), R.id.tvCustomerDoc)));
    }

    @Test
    public void deleteAsksThenRemovesTheCustomer() {
        // Ana's row is deleted after confirming, leaving Luis as the single stored and displayed
        // customer.
        row(list, 2, 0).findViewById(R.id.btnDeleteCustomer).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        TestSupport.await(() -> list.getAdapter().getItemCount() == 1);
        TestSupport.await(() -> "Cliente eliminado".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Luis Pérez", stored(1).get(0).name);
        assertTrue(text(row(list, 1, 0), R.id.tvCustomerName).startsWith("Luis"));
    }
}
