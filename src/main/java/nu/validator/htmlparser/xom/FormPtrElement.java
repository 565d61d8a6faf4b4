package nu.validator.htmlparser.xom;

import nu.validator.htmlparser.xom.FormPointer;
import nu.xom.Element;

/**
 * XOM Element subclass that exposes a <code>form</code> "pointer" property.
 */
public class FormPtrElement extends Element implements FormPointer {

    /**
     * Null until a form is passed to the constructor, set, or copied from a source that carries
     * one.
     */
    private Element form = null;

    /**
     *
     * @see nu.xom.Element#Element(java.lang.String, java.lang.String)
     */
    public FormPtrElement(String name, String uri) {
        super(name, uri);
    }

    /**
     *
     * @param name
     *            local name
     * @param uri
     *            namespace
     * @param form
     *            form to use
     */
    public FormPtrElement(String name, String uri, Element form) {
        super(name, uri);
        this.form = form;
    }

    /**
     * Copying constructor.
     *
     * @param elt
     *            original
     * @see nu.xom.Element#Element(nu.xom.Element)
     */
    public FormPtrElement(Element elt) {
        super(elt);
        // Only sources implementing FormPointer carry a form; from a plain Element the copy keeps
        // a null form.
        if (elt instanceof FormPointer) {
            FormPointer frmPtr = (FormPointer) elt;
            // The same form Element is shared with the source, not copied.
            setForm(frmPtr.getForm());
        }
    }

    public Element getForm() {
        return form;
    }

    public void setForm(Element form) {
        this.form = form;
    }

}
