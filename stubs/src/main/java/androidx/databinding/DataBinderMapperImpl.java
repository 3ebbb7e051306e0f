// Stand-in for androidx.databinding.DataBinderMapperImpl, the root mapper that the Gradle plugin
// generates for an application: it registers the app's own mapper (com.alvafen.DataBinderMapperImpl,
// committed source), which in turn pulls in the library mappers it depends on. The app mapper is
// added by name so that this runtime compiles whether or not the app mapper is in the build.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper("com.alvafen.DataBinderMapperImpl");
    }
}
