/*
 * Locates a container's module text through a ModuleResolver while the descriptor is built, and
 * fails right away with ModuleNotFoundException if nothing is found. A name that already ends in a
 * standard app suffix is looked up as given. Otherwise every standard suffix is tried, and more
 * than one match is rejected as ambiguous. The descriptor never represents a jar, so only the
 * resolved text is served.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ModuleNotFoundException;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.io.File;
import java.text.MessageFormat;

/**
 * Container descriptor for a module found through a {@link ModuleResolver}. The module text is
 * resolved in the constructor; a module name without a suffix is tried with each standard app
 * suffix.
 */
public class ResolvedModuleContainerDescriptor extends BaseContainerDescriptor {

  private final RunnableText module;

  public ResolvedModuleContainerDescriptor(final String containerName, final String moduleName, final ModuleResolver mr,
                                           final LocatedItem loc) throws ModuleNotFoundException, StreamBaseException {
    super(containerName, moduleName, loc);

    module = resolveModuleText(mr, moduleName);

    // resolveModuleText returns null for every not-found case, so the missing module is reported
    // here with the caller's location.
    if (module == null) {
      throw new ModuleNotFoundException(moduleName, LocatedString.wrap(moduleName, loc));
    }
  }

  @Override
  protected File getJarInTmpDir(ContainerManager cm) throws ContainerException {
    // isJar returns false for this descriptor, so asking for a jar copy is unsupported.
    throw new UnsupportedOperationException("A container resolved from the module path is not a jar.");
  }

  @Override
  protected boolean isJar() throws ContainerException {
    return false;
  }

  @Override
  public RunnableText getUnparsedModule() throws StreamBaseException {
    return module;
  }

  private static RunnableText resolveModuleText(ModuleResolver mr, String moduleName) throws StreamBaseException {
    if (hasModuleFileSuffix(moduleName)) {
      try {
        // An explicit suffix leaves exactly one candidate, so no ambiguity check is needed.
        return mr.findModule(moduleName);
      } catch (ModuleNotFoundException ignore) {
        return null;
      }
    }

    RunnableText foundModule = null;
    String foundSuffix = null;

    // Every suffix is tried even after a match, so a second match can be reported. Example with
    // suffixes S1 then S2 both present: S1 is stored, then S2 raises an error naming the name plus
    // S2 and the name plus S1.
    for (String suffix: App.STANDARD_APP_SUFFIXES) {
      try {
        RunnableText rt = mr.findModule(moduleName + suffix);

        if (foundModule != null) {
          throw new StreamBaseException(MessageFormat.format(
                  "Ambiguous module reference: {0}{1} and {0}{2} are both present on the module search path",
                  moduleName, suffix, foundSuffix));
        }

        foundModule = rt;
        foundSuffix = suffix;
      } catch (ModuleNotFoundException e) {
        /* Expected for some of the possible suffixes; continue. */
      }
    }

    // Null when no suffix matched.
    return foundModule;
  }

  private static boolean hasModuleFileSuffix(String moduleName) {
    for (String suffix: App.STANDARD_APP_SUFFIXES) {
      if (moduleName.endsWith(suffix)) {
        return true;
      }
    }

    return false;
  }
}
