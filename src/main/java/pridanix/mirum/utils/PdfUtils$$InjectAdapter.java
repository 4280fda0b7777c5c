package pridanix.mirum.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for the pridanix.mirum.utils.PdfUtils class, which Dagger uses to create
 * instances of PdfUtils.
 */
public final class PdfUtils$$InjectAdapter extends Binding<PdfUtils> implements Provider<PdfUtils> {

  public PdfUtils$$InjectAdapter() {
    // False means no singleton, so each request gets a new PdfUtils.
    super("pridanix.mirum.utils.PdfUtils", "members/pridanix.mirum.utils.PdfUtils", false, PdfUtils.class);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<PdfUtils>}.
   */
  @Override
  public PdfUtils get() {
    PdfUtils result = new PdfUtils();
    return result;
  }
}
