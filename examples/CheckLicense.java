import com.fenmeno.LicenseFileReader;
import com.fenmeno.LicenseUtility;

//===========================================================
// => Example caller: prints a licence file and checks one
//    component. Arguments: licence file, key file, component
//===========================================================
public class CheckLicense
{
	public static void main(String[] args)
	{
		String licenseFile = args[0];

		System.out.println(new LicenseFileReader().LicenseFileToHashMap(licenseFile));
		System.out.println(args[2] + " registered: " + LicenseUtility.isLicenseComponentRegistered(
			new LicenseFileReader().LicenseFileToDocument(licenseFile), args[2], LicenseUtility.LoadKey(args[1])));
	}
}
