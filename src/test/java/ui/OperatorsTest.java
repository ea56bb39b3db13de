/*
 * Tests operator assignment for a unit. OpenFor signs in, loads the units, fetches the unit's
 * current assignation and opens OperatorsVC with both as extras, then waits until the operator
 * list has an adapter. Names joins the list's NombreCompleto values with ';' so a whole list is
 * compared as one string, and Save picks the save item from the options menu. The tests cover the
 * info dialog for an assigned and an unassigned unit, saving the operator already assigned,
 * choosing another one, and taking an operator from another unit after confirmation.
 */
package ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quatatia.spheregt.R;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import data.Operators;
import data.Units;

public class OperatorsTest extends ScreenTest
{
	OperatorsVC OpenFor(String idUnit)
	{
		SignIn();
		Call(h -> Units._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		HashMap unit = Units._GetUnitFromId(idUnit);
		// Call's result is at index 1, and it nests the assignation under the
		// ObtenerAsingnacionUnidadesResult key.
		HashMap assignation = (HashMap) ((HashMap) Call(h -> Operators._ObtenerAsignacionUnidades(idUnit, h))[1]).get("ObtenerAsingnacionUnidadesResult");
		OperatorsVC vc = Open(OperatorsVC.class, With(OperatorsVC.class, "holder", unit, "asignation", assignation));
		ListView list = vc.findViewById(R.id.operators_list);
		// The adapter is set only once the operators have loaded, so its presence marks the list
		// as ready.
		Until(() -> list.getAdapter() != null);
		return vc;
	}

	static String Names(ListView list)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) s.append(((HashMap) list.getAdapter().getItem(i)).get("NombreCompleto")).append(';');
		return s.toString();
	}

	static void Save(OperatorsVC vc)
	{
		Menu menu = shadowOf(vc).getOptionsMenu();
		vc.onOptionsItemSelected(menu.findItem(R.id.save_operator));
	}

	@Test
	public void operatorInfoShowsTheAssignedOperatorSinceWhenOrNone()
	{
		SignIn();
		Call(h -> Units._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		UnitsVC units = Open(UnitsVC.class, With(UnitsVC.class, "s_sheetId", "Units", "s_filterStr", "*"));
		// The dialog is built on a UnitsVC so it has an activity. The same instance is shown for
		// two units, dismissed in between.
		OperatorInfoVC info = new OperatorInfoVC(units);
		info._Show(Units._GetUnitFromId("101"));
		Until(() -> info.findViewById(R.id.lbl_operatorInfo_assigned).getVisibility() == View.VISIBLE);
		assertEquals("Luis Gómez Soto", ((TextView) info.findViewById(R.id.txt_operatorInfo_name)).getText().toString());
		assertFalse(((TextView) info.findViewById(R.id.txt_operatorInfo_date)).getText().toString().isEmpty());
		info.dismiss();
		info._Show(Units._GetUnitFromId("102"));
		// An unassigned unit is told by an assignation whose Id is "0". The name then reads the
		// none text and the assigned label is hidden.
		Until(() -> info._getAsignacion() != null && "0".equals(info._getAsignacion().get("Id")));
		assertEquals("Sin operador asignado", ((TextView) info.findViewById(R.id.txt_operatorInfo_name)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.lbl_operatorInfo_assigned).getVisibility());
	}

	@Test
	public void companyOperatorsFilteredWithTheCurrentOneSelectedAndSavingAssigns()
	{
		OperatorsVC vc = OpenFor("101");
		ListView list = vc.findViewById(R.id.operators_list);
		assertEquals("Luis Gómez Soto;Marta Ríos León;Pedro Vega Cruz;", Names(list));
		// The unit's current operator is preselected at position 0 and named in the header.
		assertEquals(0, list.getCheckedItemPosition());
		assertEquals("Luis Gómez Soto", ((TextView) vc.findViewById(R.id.txt_operator_name_assigned)).getText().toString());
		// The query matches regardless of case: "ve" finds the capital "Ve" and leaves a single
		// row.
		vc.onQueryTextChange("ve");
		assertEquals("Pedro Vega Cruz;", Names(list));

		// Saving with the current operator still checked does not finish the screen; only the
		// already-assigned toast appears.
		Save(vc);
		shadowOf(Looper.getMainLooper()).idle();
		Until(() -> "El operador ya esta asignado a esta unidad.".equals(ShadowToast.getTextOfLatestToast()));

		// Position 0 of the filtered list is the other operator, so this save assigns it and
		// finishes the screen.
		list.performItemClick(null, 0, 0);
		Save(vc);
		Until(vc::isFinishing);
		assertEquals("Operador asignado.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void operatorOfAnotherUnitAsksForConfirmationFirst()
	{
		OperatorsVC vc = OpenFor("102");
		ListView list = vc.findViewById(R.id.operators_list);
		list.performItemClick(null, 0, 0);
		Save(vc);
		// The chosen operator belongs to another unit, so saving first shows a confirmation and
		// the screen stays open until it is accepted.
		Until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("El operador Luis Gómez Soto esta asignado a la unidad ECO-01, ¿Desea que la unidad ECO-01 quede sin operador?",
				shadowOf(confirm).getMessage().toString());
		assertFalse(vc.isFinishing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Until(vc::isFinishing);
		// After the confirmation, fetching unit 102's assignation again shows operator 40.
		HashMap now = (HashMap) ((HashMap) Call(h -> Operators._ObtenerAsignacionUnidades("102", h))[1]).get("ObtenerAsingnacionUnidadesResult");
		assertEquals("40", now.get("IdOperador"));
	}
}
