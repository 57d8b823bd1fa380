/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.layer0.meta;

public interface IIdentifierGrammar {
}
