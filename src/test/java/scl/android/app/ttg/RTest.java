package scl.android.app.ttg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The ids that aapt gives the resources are the ones the committed acty/R names. */
public class RTest {
	@Test
	public void generatedRMatchesCommittedR() throws Exception {
		int fields = 0;
		for (Class<?> type : R.class.getClasses()) {
			Class<?> committed = Class.forName("scl.android.app.ttg.acty.R$" + type.getSimpleName());
			for (Field f : type.getFields()) {
				assertEquals(type.getSimpleName() + "." + f.getName(), committed.getField(f.getName()).get(null), f.get(null));
				fields++;
			}
		}
		assertTrue(fields > 300);
	}
}
