/*
 * Exposes a REST service that stores uploaded templates (.tex or .zip files) and fills them with
 * JSON data to return PDF bytes. An upload is written to the temp directory and handed to the
 * SubstitutionHelper, which returns the id that later calls put in the path. Each substitution
 * call gets a fresh PDF id from generatePdfUUID, passes it with the template id and the object to
 * executeSubstitution, and returns the bytes. It then removes that PDF in a finally block, on
 * success and on failure. The GET test endpoints build fixed sample objects instead of reading a
 * body, and they also delete the template, so a template serves one test call.
 */
package org.callera.converter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.callera.converter.helpers.api.SubstitutionHelper;
import org.callera.converter.runtime.annotation.RequireRuntime;
import org.callera.emf.osgi.model.test.Contact;
import org.callera.emf.osgi.model.test.ContactContextType;
import org.callera.emf.osgi.model.test.ContactType;
import org.callera.emf.osgi.model.test.Person;
import org.callera.emf.osgi.model.test.TestFactory;
import org.callera.emf.osgi.rest.jaxrs.annotation.json.EMFJSONConfig;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;
import org.osgi.service.jaxrs.whiteboard.propertytypes.JaxrsName;
import org.osgi.service.jaxrs.whiteboard.propertytypes.JaxrsResource;

@Path("/")
@RequireRuntime
@JaxrsResource
@JaxrsName("converter")
@Component(service = ConverterResource.class, enabled = true, scope = ServiceScope.PROTOTYPE)
public class ConverterResource {
	
	@Reference
	private SubstitutionHelper subHelper;
	
	/**
	 * The target filter binds the ResourceSet whose emf.model.name is "test", the same name
	 * TestPackageConfigurator declares for its model.
	 */
	@Reference(target="(emf.model.name=test)")
	private ResourceSet resourceSet;
	
	private Logger logger = Logger.getLogger(ConverterResource.class.getName());
	
	@POST
	@Path("/upload")
	@Produces({MediaType.TEXT_PLAIN})
	@Consumes({MediaType.MULTIPART_FORM_DATA})
	public Response uploadTemplate(@FormDataParam("file") InputStream uploadedInputStream,
			@FormDataParam("file") FormDataContentDisposition fileDetail){
		
		// only the plain file name is used, so the upload stays inside the temp directory
		String uploadedFileLocation = System.getProperty("java.io.tmpdir") + "/" + new File(String.valueOf(fileDetail.getFileName())).getName();
		
		// saveToFile returns null instead of throwing when writing fails, so that case is answered
		// here with a 500.
		File file = saveToFile(uploadedInputStream, uploadedFileLocation);
		if(file == null) {
			return Response.serverError().entity("The uploaded file could not be saved.").build();
		}
		// The type check looks only at the file name ending, not the content, and runs after the
		// bytes are already on disk, so a refused file is deleted again.
		if(!file.getName().endsWith(".tex") && !file.getName().endsWith(".zip")) {
			logger.log(Level.SEVERE, "Uploaded file is not of type .tex nor .zip!");
			file.delete();
			return Response.status(Status.BAD_REQUEST).entity("Unsupported file type. Only .zip or .tex are possible.").build();
		}
		
		// The helper must be done with the temp file when uploadTemplate returns, because the temp
		// copy is deleted right after.
		String uuid = null;
		if(file != null) {
			try {
				uuid = subHelper.uploadTemplate(file);
				File fileToRemove = new File(uploadedFileLocation);
				if(fileToRemove.exists()) {
					fileToRemove.delete();
				}			
			}catch (IOException e) {
				// On IOException the message of the exception goes back to the client as the body
				// of the 500 response.
				logger.log(Level.SEVERE, "Error uploading the file!");
				return Response.serverError().entity(e.getMessage()).build();
			}
		}
		String output = "Template file added with id " + uuid;	
		logger.log(Level.FINE, output);
		return Response.status(Status.OK).entity(output).build();
	}
	
	@POST
	@Path("/substitute/{uuid}")
	@Produces({"application/pdf"})
	@Consumes({MediaType.APPLICATION_JSON})
	public Response substituteEObject(@PathParam("uuid") String uuid, @EMFJSONConfig(typeFieldName = "_type") Person object) throws Exception {
		if (object == null) {
			logger.log(Level.SEVERE, "Object is null!!");
			return Response.status(Status.BAD_REQUEST).entity("There is not object in the content body").build();			
		}
		// The PDF id is created before the try so that both the error log and the finally cleanup
		// can use it.
		String pdfName = subHelper.generatePdfUUID();
		try {
			byte[] fileData = subHelper.executeSubstitution(uuid, object, pdfName);
			return Response.status(Status.OK)
					.entity(fileData)
				    .header("Content-Disposition", "filename=" + pdfName + ".pdf")
					.build();

		} catch (Exception e) {		
			logger.log(Level.SEVERE, String.format("[%s] Error creating PDF file", pdfName), e);
			return Response.serverError().entity(e.getMessage()).build();
		} finally {
			// The return value was already built, with the bytes held in the array, before this
			// runs, so removing the PDF does not empty the response.
			subHelper.removePdf(uuid, pdfName);
		}
	}
	
	@POST
	@Path("/substitute/{uuid}/{name}")
	@Produces({"application/pdf"})
	@Consumes({MediaType.APPLICATION_JSON})
	public Response substituteEObject(@PathParam("uuid") String uuid, @PathParam("name") String name, @EMFJSONConfig(typeFieldName = "_type") Person object) throws Exception {
		if (object == null) {
			logger.log(Level.SEVERE, "Object is null!!");
			return Response.status(Status.BAD_REQUEST).entity("There is not object in the content body").build();			
		}
		String pdfName = subHelper.generatePdfUUID();
		try {
			byte[] fileData = subHelper.executeSubstitution(uuid, object, name, pdfName);
			return Response.status(Status.OK)
					.entity(fileData)
				    .header("Content-Disposition", "filename=" + pdfName + ".pdf")
					.build();

		} catch (Exception e) {			
			logger.log(Level.SEVERE, String.format("[%s] Error creating PDF file", pdfName), e);
			return Response.serverError().entity(e.getMessage()).build();
		}  finally {
			subHelper.removePdf(uuid, pdfName);
		}
	}
	
	@POST
	@Path("/substitutePojo/{uuid}/{name}")
	@Produces({"application/pdf"})
	@Consumes({MediaType.APPLICATION_JSON})
	public Response substitutePojo(@PathParam("uuid") String uuid, @PathParam("name") String name, Object object) throws Exception {
		if (object == null) {
			logger.log(Level.SEVERE, "Object is null!!");
			return Response.status(Status.BAD_REQUEST).entity("There is not object in the content body").build();			
		}
		String pdfName = subHelper.generatePdfUUID();
		try {
			byte[] fileData = subHelper.executeSubstitution(uuid, object, name, pdfName);
			return Response.status(Status.OK)
					.entity(fileData)
				    .header("Content-Disposition", "filename=" + pdfName + ".pdf")
					.build();

		} catch (Exception e) {			
			logger.log(Level.SEVERE, String.format("[%s] Error creating PDF file", pdfName), e);
			return Response.serverError().entity(e.getMessage()).build();
		}  finally {
			subHelper.removePdf(uuid, pdfName);
		}
	}

	
	/**
	 * Only an IOException from removeTemplate becomes a 500; otherwise the reply is 200 with a
	 * confirmation text.
	 */
	@DELETE
	@Path("/delete/{uuid}")
	@Produces({MediaType.TEXT_PLAIN})
	public Response deleteTemplate(@PathParam("uuid") String uuid) {
		try {
			this.subHelper.removeTemplate(uuid);
		} catch (IOException e) {
			return Response.serverError().entity(e.getMessage()).build();
		}
		String output = "The template with id " + uuid + " has been succesfully deleted.";
		return Response.status(Status.OK).entity(output).build();
	}
	
	@GET
	@Path("/substituteTest/{uuid}/{name}")
	@Produces({"application/pdf"})
	public Response substituteTestEObject(@PathParam("uuid") String uuid, @PathParam("name") String name) throws Exception {
		// Builds a sample Person with two contacts, a home email and a work mobile number, so a
		// template can be tried without sending a body.
		Person person = TestFactory.eINSTANCE.createPerson();
		person.setFirstName("Emil");
		person.setLastName("Tester");
		
		Contact contact1 = TestFactory.eINSTANCE.createContact();
		contact1.setContext(ContactContextType.HOME);
		contact1.setType(ContactType.EMAIL);
		contact1.setValue("jane.doe@example.com");
		person.getContact().add(contact1);
		
		Contact contact2 = TestFactory.eINSTANCE.createContact();
		contact2.setContext(ContactContextType.WORK);
		contact2.setType(ContactType.MOBILE);
		contact2.setValue("0123456789");
		person.getContact().add(contact2);
		
		String pdfName = subHelper.generatePdfUUID();
		try {
			// The four-argument call passes the name from the path, unlike the one-segment test
			// endpoint below.
			byte[] fileData = subHelper.executeSubstitution(uuid, person, name, pdfName);
			return Response.status(Status.OK)
					.entity(fileData)
				    .header("Content-Disposition", "filename=" + pdfName + ".pdf")
					.build();

		} catch (Exception e) {	
			logger.log(Level.SEVERE, String.format("[%s] Error creating PDF file", pdfName), e);
			return Response.serverError().entity(e.getMessage()).build();
		} finally {
			subHelper.removePdf(uuid, pdfName);
			// The template is removed after every test call; if removeTemplate throws here, that
			// exception replaces the response being returned and leaves the method.
			subHelper.removeTemplate(uuid);
		}
		
	}
	
	@GET
	@Path("/substituteTest/{uuid}")
	@Produces({"application/pdf"})
	public Response substituteTestEObject(@PathParam("uuid") String uuid) throws Exception {
		Person person = TestFactory.eINSTANCE.createPerson();
		person.setFirstName("Emil");
		person.setLastName("Tester");
		
		Contact contact1 = TestFactory.eINSTANCE.createContact();
		contact1.setContext(ContactContextType.HOME);
		contact1.setType(ContactType.EMAIL);
		contact1.setValue("jane.doe@example.com");
		person.getContact().add(contact1);
		
		Contact contact2 = TestFactory.eINSTANCE.createContact();
		contact2.setContext(ContactContextType.WORK);
		contact2.setType(ContactType.MOBILE);
		contact2.setValue("0123456789");
		person.getContact().add(contact2);
		
		String pdfName = subHelper.generatePdfUUID();
		try {
			// Uses the three-argument executeSubstitution, as the POST endpoint without a name
			// does.
			byte[] fileData = subHelper.executeSubstitution(uuid, person, pdfName);
			return Response.status(Status.OK)
					.entity(fileData)
				    .header("Content-Disposition", "filename=" + pdfName + ".pdf")
					.build();

		} catch (Exception e) {			
			logger.log(Level.SEVERE, String.format("[%s] Error creating PDF file", pdfName), e);
			return Response.serverError().entity(e.getMessage()).build();
		}  finally {
			subHelper.removePdf(uuid, pdfName);
			subHelper.removeTemplate(uuid);
		}
		
	}
	
	@GET
	@Path("/substitutePojoTest/{uuid}/{name}")
	@Produces({"application/pdf"})
	@Consumes({MediaType.APPLICATION_JSON})
	public Response substitutePojoTest(@PathParam("uuid") String uuid, @PathParam("name") String name) throws Exception {
		// The sample has name "test", num 23 and a nested property with id "idTest"; its list
		// stays empty.
		SimpleJavaClass object = new SimpleJavaClass();
		object.setName("test");
		object.setNum(23);
		AnotherSimpleClass prop = new AnotherSimpleClass();
		prop.setId("idTest");
		object.setProperty(prop);

		String pdfName = subHelper.generatePdfUUID();
		try {
			byte[] fileData = subHelper.executeSubstitution(uuid, object, name, pdfName);
			return Response.status(Status.OK)
					.entity(fileData)
				    .header("Content-Disposition", "filename=" + pdfName + ".pdf")
					.build();

		} catch (Exception e) {			
			logger.log(Level.SEVERE, String.format("[%s] Error creating PDF file", pdfName), e);
			return Response.serverError().entity(e.getMessage()).build();
		} finally {
			subHelper.removePdf(uuid, pdfName);
			subHelper.removeTemplate(uuid);
		}
		
	}
	
	
	/**
	 * Copies the stream to the given path and returns the File, or returns null after printing the
	 * stack trace if an IOException occurs.
	 */
	private File saveToFile(InputStream uploadedInputStream, String uploadedFileLocation) {
		File file = new File(uploadedFileLocation);
		// FileOutputStream replaces any earlier file at this path; try-with-resources closes it on
		// both paths.
		try (OutputStream out = new FileOutputStream(file)) {
			int read = 0;
			byte[] bytes = new byte[1024];

			// Each read fills at most 1024 bytes and only the count read is written, e.g. a
			// 2500-byte upload needs at least three reads (1024, 1024, 452), ending when read
			// returns -1.
			while ((read = uploadedInputStream.read(bytes)) != -1) {
				out.write(bytes, 0, read);
			}
			out.flush();
			return file;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
