/**
 * Binds every JAXB-mapped element in this package to one XML namespace, and qualifies nested
 * elements with it as well.
 */
@XmlSchema(namespace = "http://api.vendor.example/alerts/schemas/1.0", elementFormDefault = XmlNsForm.QUALIFIED)
package au.com.bravitro.trademax.client.config.data;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
