package stubs;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Shell;

/**
 * Stand-in for the host IDE's wizard dialog: runs each operation as JFace does, with no display,
 * and prints each task name of its progress monitor. Its other members do nothing.
 */
public class WizardContainer implements IWizardContainer {

    @Override
    public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable)
            throws InvocationTargetException, InterruptedException {
        ModalContext.run(runnable, false, new NullProgressMonitor() {

            @Override
            public void beginTask(String name, int totalWork) {
                System.out.println(name);
            }
        }, null);
    }

    @Override
    public IWizardPage getCurrentPage() {
        return null;
    }

    @Override
    public Shell getShell() {
        return null;
    }

    @Override
    public void showPage(IWizardPage page) {
    }

    @Override
    public void updateButtons() {
    }

    @Override
    public void updateMessage() {
    }

    @Override
    public void updateTitleBar() {
    }

    @Override
    public void updateWindowTitle() {
    }
}
