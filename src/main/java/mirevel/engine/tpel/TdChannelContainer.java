/*
 * Holds channels keyed by name and forwards the annotated init, start, stop and destroy lifecycle
 * calls to each one. The first channel that throws ends the loop, and its exception is rethrown
 * unchecked, so the remaining channels skip that step.
 */
package mirevel.engine.tpel;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import java.util.Map;

import mirevel.annotations.Destroy;
import mirevel.annotations.Init;
import mirevel.annotations.Start;
import mirevel.annotations.Stop;
import mirevel.app.IChannel;

public class TdChannelContainer {
	protected final Map<String, IChannel> channels = Maps.newHashMap();

	public IChannel getChannel(String key) {
		return channels.get(key);
	}

	public void addChannel(IChannel channel) {
		// A channel with a name already present replaces the earlier one.
		channels.put(channel.getName(), channel);
	}

	@Start
	public void start() {
		// HashMap iteration order is unspecified, so channels start in no fixed order.
		for (IChannel channel : channels.values()) {
			try {
				channel.start();
			} catch (Exception e) {
				throw Throwables.propagate(e);
			}
		}
	}

	@Stop
	public void stop() {
		for (IChannel channel : channels.values()) {
			try {
				channel.stop();
			} catch (Exception e) {
				throw Throwables.propagate(e);
			}
		}
	}

	@Destroy
	public void destroy() {
		for (IChannel channel : channels.values()) {
			try {
				channel.destroy();
			} catch (Exception e) {
				throw Throwables.propagate(e);
			}
		}
	}

	@Init
	public void init() {
		for (IChannel channel : channels.values()) {
			try {
				channel.init();
			} catch (Exception e) {
				throw Throwables.propagate(e);
			}
		}
	}

	public Map<String, IChannel> getChannels() {
		// Returns the live map, so changes made through it affect the lifecycle loops.
		return channels;
	}

}
