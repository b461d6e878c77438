/*
 * Decides hits with a user-defined function loaded by class name. The named class computes a value
 * from the structure text plus fixed parameters. A companion class, whose name adds "_eval",
 * checks that value against the predicate. Both classes are instantiated once, through their
 * no-argument constructors, when the finder is built.
 */
package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.cartridge.JChemCartEvalModule;
import beldetia.jchem.cartridge.JChemCartModule;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.UserDefFuncInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.PredicateInfo;
import beldetia.jchem.cartridge.util.hitfinder.HitFinder;
import beldetia.jchem.cartridge.util.hitfinder.HitStructure;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserDefFuncHitFinder implements HitFinder<HitStructure> {

	private static final Log log = LogFactory.getLog(UserDefFuncHitFinder.class);

	private final JChemCartModule userDefinedCalc;

	private final JChemCartEvalModule userDefinedEval;

	/**
	 * Slot 0 is reserved for the structure and is overwritten on every yieldsHit call; the
	 * remaining entries are the parsed parameters.
	 */
	private final String[] parameters;

	private final PredicateInfo predInfo;

	public UserDefFuncHitFinder(UserDefFuncInfo userDefFuncInfo) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Class<?> clazz = Class.forName(userDefFuncInfo.getUserDefClassName());
		userDefinedCalc = (JChemCartModule) clazz.getDeclaredConstructor().newInstance();

		clazz = Class.forName(userDefFuncInfo.getUserDefClassName() + "_eval");
		userDefinedEval = (JChemCartEvalModule) clazz.getDeclaredConstructor().newInstance();
		parameters = parseParamStr(userDefFuncInfo.getParamDelimiter(), userDefFuncInfo.getParameters());
		predInfo = userDefFuncInfo.getPredicateInfo();
	}

	@Override
	public boolean yieldsHit(HitStructure scanObject) throws Exception {
		if (scanObject == null) {
			return false;
		}
		// The current structure's text replaces slot 0 before the parameters are passed to doFunc.
		parameters[0] = scanObject.getStructure().getAsString();
		final Object result = userDefinedCalc.doFunc(parameters);
		// The predicate reaches the evaluator in its toString form.
		return userDefinedEval.eval(result, predInfo.toString());
	}

	/**
	 * For example, delim "," and param "a,b," give [null, "a", "b"], with each value ending at a
	 * delimiter. A null param, or a null or empty delimiter, gives a one-element array holding
	 * just the structure slot.
	 */
	private static String[] parseParamStr(String delim, String param) {
		if (log.isDebugEnabled()) {
			log.debug("delim=" + delim + ", param=" + param);
		}
		List<String> valueList = null;
		if (param != null && delim != null && !delim.isEmpty()) {
			valueList = new ArrayList<>();
			valueList.add(null); // slot for the structure, filled in yieldsHit
			int paramStart = 0;
			int paramEnd = param.indexOf(delim);
			while (paramEnd > -1) {
				final String paramValue = param.substring(paramStart, paramEnd);
				if (log.isDebugEnabled()) {
					log.debug("paramValue=" + paramValue);
				}
				valueList.add(paramValue);
				paramStart = paramEnd + delim.length();
				paramEnd = param.indexOf(delim, paramStart);

			}
			return valueList.toArray(new String[valueList.size()]);
		}
		return new String[1];
	}
}
