package android.databinding;

/**
 * The app's binding component for the support library's data binding (made by the data binding
 * compiler in a build with it): the app declares no binding adapters of its own.
 */
public interface DataBindingComponent {
}
