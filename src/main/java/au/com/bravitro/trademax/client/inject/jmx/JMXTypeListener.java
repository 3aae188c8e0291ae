/*
 * Registers each injected instance whose class carries the MBean annotation as a JMX MBean once
 * Guice has finished injecting it. Any failure during registration is reported to Guice as an
 * injection error instead of being thrown.
 */
package au.com.bravitro.trademax.client.inject.jmx;

import com.google.inject.TypeLiteral;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.softee.management.annotation.MBean;
import org.softee.management.exception.ManagementException;
import org.softee.management.helper.MBeanRegistration;

public class JMXTypeListener implements TypeListener {
	@Override
	public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
		final Class<? super I> rawType = type.getRawType();
		if (rawType.isAnnotationPresent(MBean.class)) {
			encounter.register(new InjectionListener<I>() {
				@Override
				public void afterInjection(I injectee) {
					try {
						MBeanRegistration mBeanRegistration = new MBeanRegistration(injectee, objectName(rawType));
						// Unregistering first lets a later instance of the same class replace the
						// earlier MBean under the shared name; the first time there is nothing to
						// remove, so the exception is ignored.
						try {
							mBeanRegistration.unregister();
						} catch (ManagementException e) {
							// will go here on first registration as no prior MBean
						}
						mBeanRegistration.register();
					} catch (Exception e) {
						encounter.addError(e);
					}
				}
			});
		}
	}

	private static <I> ObjectName objectName(Class<? super I> type) throws MalformedObjectNameException {
		// For class a.b.Foo this gives the name a.b:type=Foo.
		return new ObjectName(type.getPackage().getName(), "type", type.getSimpleName());
	}
}
