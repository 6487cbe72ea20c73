/*
 * Checks ClassAPI's overload rules and Environment's two maps directly, with no window involved.
 */
package evnovel.hooplu.edt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The rules of the method-call editor's model: overloads in ClassAPI and object grouping in Environment.
 */
public class ClassAPITest {

	@Test
	public void overloadDifferingOnlyInParameterNamesIsDropped() {
		ClassAPI api = new ClassAPI("Computer");
		api.addMethod("print", ClassAPI.VOID, new VarDeclaration[] { new VarDeclaration("s", ClassAPI.STRING) });
		// This has the same name and parameter types as the line above, only another parameter
		// name, so it is not kept.
		api.addMethod("print", ClassAPI.VOID, new VarDeclaration[] { new VarDeclaration("t", ClassAPI.STRING) });
		api.addMethod("print", ClassAPI.VOID, new VarDeclaration[] { new VarDeclaration("i", ClassAPI.INT) });
		api.addMethod("wait", ClassAPI.VOID, new VarDeclaration[0]);

		// Counts method names, not overloads: print and wait.
		assertEquals(2, api.getNOMethods());
		assertEquals("print", api.getMethodAtIndex(0));
		VarDeclaration[][] ps = api.getParameterListForMethod("print");
		assertEquals(2, ps.length);
		// Overloads keep their order of adding, so index 1 is print(int).
		assertEquals(ClassAPI.INT, ps[1][0].getType());
		// A method without parameters has one empty list, while an unknown name gives null.
		assertEquals(0, api.getParameterListForMethod("wait")[0].length);
		assertNull(api.getParameterListForMethod("read"));
	}

	@Test
	public void environmentGroupsObjectNamesByClass() {
		Environment env = new Environment();
		ClassAPI computer = new ClassAPI("Computer");
		env.addObject("c1", computer);
		env.addObject("c2", computer);
		// Adding c1 again is expected not to list it twice.
		env.addObject("c1", computer);
		env.addObject("s", new ClassAPI("String"));

		assertArrayEquals(new String[] { "c1", "c2" }, env.getObjectsOfType("Computer"));
		assertArrayEquals(new String[] { "s" }, env.getTypeToObjectMap().get("String"));
		assertEquals(computer, env.getObjectToTypeMap().get("c2"));
		assertNull(env.getObjectsOfType("Integer"));
	}
}
