/*
 * Builds an application from a prototype object and then configures it from its resource
 * directory. The constructor registers the resource locator and per-application tmp, trc and log
 * directories. It also registers the name, the application itself, a transaction container and a
 * channel container. config() reads app.xml for the description, stage, parameter expansion,
 * logger and class loader, applies an optional app-env.xml, loads modules from the app element and
 * its declared natures, and registers them through DynObjectConfig. main runs config then init,
 * and calls start only if both succeed.
 */
package mirevel.engine;

import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

import mirevel.app.IApp;
import mirevel.app.ITransContainer;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.core.DynObjectConfig;
import mirevel.core.Stage;
import mirevel.core.impl.ServerImpl;
import mirevel.core.module.Plugin;
import mirevel.core.module.PluginLoader;
import mirevel.core.module.Plugins;
import mirevel.engine.context.Err;
import mirevel.engine.tpel.TdChannelContainer;
import mirevel.engine.tpel.TdTransContainer;
import mirevel.exception.ErrorsException;
import mirevel.util.ResourceLocator;
import mirevel.util.Utils;
import mirevel.xml.XmlConfiguration;

public class StandardApp extends AbstractApp {

	public StandardApp(String appName, String resourcePath, DynObject prototype) {
		super(appName);
		this.setResourceLocator(new ResourceLocator(resourcePath));
		this.setPrototype(prototype);
		// The prototype must already be set here, because putDir reads each parent directory from
		// it.
		this.putDir("tmp");
		this.putDir("trc");
		this.putDir("log");
		this.putInstance(String.class, "appName", appName);
		this.setInstance(IApp.class, this);
		// 初始化额外的容器
		initTransContainer();
		initChannelContainer();

	}

	/**
	 * Looks up the parent directory under the same key in the prototype and registers a
	 * subdirectory named after this app; with a prototype "log" of /srv/log and name tds_app,
	 * "log" becomes /srv/log/tds_app. mkdir creates only that last level.
	 */
	public void putDir(String dirName) {
		File parentDir = prototype.getInstance(File.class, dirName);
		File thisDir = new File(parentDir, name);
		if (!thisDir.exists()) {
			thisDir.mkdir();
		}
		this.putInstance(File.class, dirName, thisDir);
	}

	private void initTransContainer() {
		// 应用交易容器
		TdTransContainer transContainer = new TdTransContainer(this);
		this.setInstance(ITransContainer.class, transContainer);
	}

	private void initChannelContainer() {
		TdChannelContainer channelContainer = new TdChannelContainer();
		this.setInstance(TdChannelContainer.class, channelContainer);
	}

	/**
	 * Order matters: the app element is expanded before the logger and class loader are set, and
	 * app-env.xml runs inside an entered Context before any modules load.
	 */
	public void config() throws Exception {
		ThreadGroup rootGroup = prototype.getInstance(ThreadGroup.class);
		this.prepareThreadGroup(rootGroup);
		ResourceLocator locator = this.getInstance(ResourceLocator.class);

		// 加载app.xml配置文件
		Element appElement = locator.getXML("app.xml");
		// 配置应用信息

		setDesc(appElement.attributeValue("desc"));
		// 配置应用Stage
		String stageStr = appElement.attributeValue("stage");
		// The stage attribute is optional; a value that names no Stage constant makes valueOf
		// throw IllegalArgumentException.
		if (stageStr != null) {
			setInstance(Stage.class, Stage.valueOf(stageStr));
		}

		// 展开属性
		appElement.accept(Utils.expandParams(new Function<String, String>() {
			@Override
			public String apply(String input) {
				// Each parameter name is resolved as a String instance registered on this app, so
				// "appName" yields the name stored by the constructor.
				return StandardApp.this.getInstance(String.class, input);
			}
		}));

		// 配置日志
		String logLevel = appElement.attributeValue("log_level", "INFO");
		// The log level falls back to INFO when app.xml has no log_level attribute.
		setLogger(createAppLogger(name, logLevel));

		// 应用的类加载器
		setInstance(ClassLoader.class, this.appClassLoader());
		// Making the app loader the thread's context loader lets classes loaded later on this
		// thread resolve through it.
		Thread.currentThread().setContextClassLoader(
				this.getInstance(ClassLoader.class));
		// 加载子系统配置文件

		Context.enter(this);
		eventCenter.configEvent(this.getInstance(TdChannelContainer.class));
		try {
			String appEnvFileName = "app-env.xml";

			File appEnvFile = this.getInstance(ResourceLocator.class).getFile(
					appEnvFileName);
			// app-env.xml is optional; when it is absent, only an info line is written.
			if (appEnvFile.exists()) {
				logger.info("装载应用配置文件%s", appEnvFileName);
				XmlConfiguration configuration = new XmlConfiguration(
						this.getInstance(ResourceLocator.class).getResource(
								appEnvFileName));
				configuration.setLogger(logger);
				configuration.configure(this);
			} else {
				logger.info("没有找到文件%s, 忽略之!", appEnvFile.getAbsolutePath());
			}
		} catch (InvocationTargetException e) {
			// For reflective failures the cause is logged so the real error appears, and both
			// branches still rethrow to abort configuration.
			logger.error(e.getCause(), "装载app-env.xml出错!");
			throw e;
		} catch (Exception e) {
			logger.error(e, "装载app-env.xml出错!");
			throw e;
		} finally {
			// Pairs with the Context.enter above, so the context is left even when loading fails.
			Context.exit();
		}

		// The app element and plugin list are registered only for the module configuration below,
		// and the finally block removes both again.
		this.setInstance(Element.class, appElement);
		List<Plugin> plugins = Collections.singletonList(new Plugin(null, appElement));

		// 自定义模块
		logger.info("loading app [%s] config modules...", name);
		Set modules = Sets.newHashSet();
		Context.enter(this);
		Err.enter();
		try {
			PluginLoader.loadModules(modules, plugins, logger);
			// Natures default to "base,default"; the split does not trim, so "base, default"
			// yields " default", which fails the check.
			Set<String> natureSet = Sets.newHashSet(appElement
					.attributeValue("natures", "base,default").split(","));
			// 检查自然型
			logger.info("natures : %s", natureSet);
			Plugins allPlugins = Context.getInstance(Plugins.class);
			// Modules load only if every requested nature is defined; with natures "base,x" and
			// defined {base,default}, "x" is reported as an error instead.
			if (allPlugins.getDefinedNatures().containsAll(natureSet)) {
				modules.addAll(allPlugins.loadModulesWithNature(logger,
						natureSet));
			} else {
				natureSet.removeAll(allPlugins.getDefinedNatures());
				for (final String nature : natureSet) {
					Err.addError("不能识别的nature:%s", nature);
				}
			}
			// Any error recorded in Err since Err.enter aborts loading with a single exception.
			if (Err.hasErrors()) {
				throw Err.toException("装载模块类失败!");
			}
			this.setListInstance(Plugin.class, plugins);
		} finally {
			Context.exit();
		}

		// Configuration errors are logged in formatted form and rethrown as a RuntimeException
		// that carries only a message.
		try {
			// 注册配置对象
			DynObjectConfig.configure(modules.toArray()).config(logger, this);
		} catch (ErrorsException e) {
			// 打印错误消息
			logger.error(e.formatErrors());
			throw new RuntimeException("配置应用出错!");
		} finally {
			this.removeListInstance(Plugin.class);
			this.removeInstance(Element.class);
		}
	}

	/**
	 * args[0] serves as both the app's resource path and the server's argument; running without an
	 * argument throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) {
		// 创建应用实例
		StandardApp app = new StandardApp("tds_app", args[0], new ServerImpl(args[0]));
		// 初始化加载器，应用级加载器
		app.loader = Thread.currentThread().getContextClassLoader();
		// 配置
		try {
			app.config();
			app.init();
		} catch (Exception e) {
			// A failed config or init prints the trace and returns, so start is never called.
			e.printStackTrace();
			return;
		}
		// 启动
		app.start();
	}
}
