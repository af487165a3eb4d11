/*
 * Composite transaction container that keeps named reloadable suppliers of other containers and
 * resolves a transaction code by asking each supplier in turn. serviceRunner builds a Runnable
 * that enters the app context, stores the code as the "code" attribute, begins variable and
 * expression scopes, and hands this container to a filter. run() is the end of that chain: it
 * reads the stored code back, finds the handler and runs it.
 */
package mirevel.engine.tpel;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.Maps;

import java.util.Map;

import mirevel.RunnableFilter;
import mirevel.app.ITransContainer;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.engine.context.Attr;
import mirevel.engine.context.Log;
import mirevel.engine.context.Var;
import mirevel.expr.Exp;
import mirevel.util.ReloadableSupplier;

/**
 * 交易容器
 */
public class TdTransContainer implements Runnable, ITransContainer {

	private final Map<String, ReloadableSupplier<? extends ITransContainer>> ctls = Maps
			.newConcurrentMap();

	public Map<String, ReloadableSupplier<? extends ITransContainer>> getCtls() {
		return ctls;
	}

	private final DynObject app;

	public TdTransContainer(DynObject app) {
		super();
		this.app = app;
	}

	public void addSupplier(String key,
			ReloadableSupplier<? extends ITransContainer> supplier) {
		ctls.put(key, supplier);
	}

	public boolean contains(String key) {
		return ctls.containsKey(key);
	}

	public void remove(String key) {
		ctls.remove(key);
	}

	/**
	 * Reloads only when the supplier reports a change; an unknown key also logs the "not modified"
	 * message.
	 */
	public void reload(String key) {
		ReloadableSupplier<? extends ITransContainer> container = ctls.get(key);
		if (null != container && container.checkReload()) {
			container.reload();
			Log.info("%s重新装载成功！", key);
		} else {
			Log.info("文件%s未修改！", key);
		}
	}

	@Override
	public Runnable getTransaction(String code) {
		// The concurrent map has no fixed order, so if two containers define the same code, which
		// handler wins is not fixed; a supplier returning null is skipped.
		for (Supplier<? extends ITransContainer> supplier : ctls.values()) {
			Runnable handler = null;
			ITransContainer container = supplier.get();
			if (null != container) {
				handler = container.getTransaction(code);
			}
			if (handler != null) {
				return handler;
			}
		}
		return null;
	}

	public Runnable serviceRunner(final String code, final RunnableFilter filter) {
		return new Runnable() {

			@Override
			public void run() {
				// The context is entered before the BEGIN calls so that the attribute, variable
				// and expression scopes belong to this app; it is exited even if the filter
				// throws.
				Context.enter(app);
				Attr.BEGIN();
				Attr.setAttribute("code", code);
				Var.BEGIN();
				Exp.BEGIN();
				try {
					filter.run(TdTransContainer.this);
				} finally {
					Context.exit();
				}
			}

		};
	}

	@Override
	public void run() {
		String tranCode = (String) Attr.getAttribute("code");
		Runnable filteredRunnable = getTransaction(tranCode);
		// An unknown code fails here with a NullPointerException that names the code.
		Preconditions.checkNotNull(filteredRunnable, "没有找到交易码%s!", tranCode);
		filteredRunnable.run();
	}

}
