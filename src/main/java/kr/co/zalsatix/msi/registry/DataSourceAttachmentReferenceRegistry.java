/*
 * Keeps a table of attachment references, each linking an attachment id to a file path on disk
 * plus name, checksum, times, user id and optionally a server id, using plain JDBC over a
 * DataSource. Every public method takes its own connection, passes it to private helpers that each
 * prepare, bind and close one statement, and closes the connection in a finally block. Whether
 * serverId is null picks the SQL variant with or without the SERVER_ID column for select, insert
 * and update. Changes to rows are paired with file work: a new reference gets a fresh file from
 * the save strategy, a move relocates the file before updating the row, and a delete removes the
 * file after the row deletion is committed.
 */
package kr.co.zalsatix.msi.registry;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import kr.co.zalsatix.msi.Attachment;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataSourceAttachmentReferenceRegistry implements AttachmentReferenceRegistry {
	
	private final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Supplies the root directory and a new file for each new reference; it is not used when
	 * reading, moving or removing.
	 */
	private AttachmentReferenceSaveStrategy attachmentReferenceSaveStrategy;
	/**
	 * When null, every statement uses the variant without SERVER_ID; when set, SERVER_ID is
	 * selected and written on each insert and update. It never filters reads.
	 */
	private String serverId;
	private DataSource datasource;
	
	private static final String TABLE_NAME = "BF_MSI_ATTH_REF";
	/**
	 * These labels are used both to read ResultSet columns and to build error messages, so each
	 * must match a column name in the SQL constants below.
	 */
	private static final String ATTH_ID = "ATTH_ID";
	private static final String NAME = "NAME";
	private static final String CHECKSUM = "CHECKSUM";
	private static final String LAST_MODIFIED = "LAST_MODIFIED";
	private static final String CREATED_ON = "CREATED_ON";
	private static final String REFERENCE = "REFERENCE";
	private static final String USER_ID = "USER_ID";
	private static final String SERVER_ID = "SERVER_ID";
	
	/**
	 * Appended to a SELECT constant by the lookup helper; each carries the single placeholder that
	 * helper binds.
	 */
	private static final String WHERE_ID = " WHERE ATTH_ID = ?";
	private static final String WHERE_REFERENCE = " WHERE REFERENCE = ?";
	
	/**
	 * Seven columns; the server variant below adds SERVER_ID as an eighth, which is the only form
	 * in which reading SERVER_ID from a row works.
	 */
	private static final String SELECT = "SELECT ATTH_ID, NAME, CHECKSUM, LAST_MODIFIED, CREATED_ON, REFERENCE, USER_ID FROM BF_MSI_ATTH_REF";
	
	private static final String SELECT_WITH_SERVER_ID = "SELECT ATTH_ID, NAME, CHECKSUM, LAST_MODIFIED, CREATED_ON, REFERENCE, USER_ID, SERVER_ID FROM BF_MSI_ATTH_REF";
	
	/**
	 * Placeholders are bound in this column order by the insert helper: seven here, eight in the
	 * server variant.
	 */
	private static final String INSERT = "INSERT INTO BF_MSI_ATTH_REF (ATTH_ID, NAME, CHECKSUM, LAST_MODIFIED, CREATED_ON, REFERENCE, USER_ID) VALUES (?, ?, ?, ?, ?, ?, ?)";
	
	private static final String INSERT_WITH_SERVER_ID = "INSERT INTO BF_MSI_ATTH_REF (ATTH_ID, NAME, CHECKSUM, LAST_MODIFIED, CREATED_ON, REFERENCE, USER_ID, SERVER_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
	
	/**
	 * ATTH_ID is the last placeholder because the WHERE follows the SET list: index 6 here, 7 in
	 * the server variant.
	 */
	private static final String UPDATE = "UPDATE BF_MSI_ATTH_REF SET NAME = ?, CHECKSUM = ?, LAST_MODIFIED = ?, REFERENCE = ?, USER_ID = ? WHERE ATTH_ID = ?";
	
	private static final String UPDATE_WITH_SERVER_ID = "UPDATE BF_MSI_ATTH_REF SET NAME = ?, CHECKSUM = ?, LAST_MODIFIED = ?, REFERENCE = ?, USER_ID = ?, SERVER_ID = ? WHERE ATTH_ID = ?";
	
	/**
	 * Deletes by attachment id alone, with no server id condition, so one statement serves both
	 * modes.
	 */
	private static final String DELETE = "DELETE FROM BF_MSI_ATTH_REF WHERE ATTH_ID = ?";
	
	/**
	 * 생성자
	 * @param dataSource DataSource
	 * @param attachmentReferenceSaveStrategy AttachmentReferenceSaveStrategy
	 * @throws MessageRegistryException if constructor has any problem, it throws MessageRegistryException
	 */
	public DataSourceAttachmentReferenceRegistry(DataSource dataSource, AttachmentReferenceSaveStrategy attachmentReferenceSaveStrategy) throws MessageRegistryException {
		// serverId stays null, so every statement this instance runs is the variant without
		// SERVER_ID.
		datasource = dataSource;
		this.attachmentReferenceSaveStrategy = attachmentReferenceSaveStrategy;
	}
	
	/**
	 * 생성자
	 * @param dataSource DataSource
	 * @param attachmentReferenceSaveStrategy AttachmentReferenceSaveStrategy
	 * @param serverIdentifier String
	 * @throws MessageRegistryException if constructor has any problem, it throws MessageRegistryException
	 */
	public DataSourceAttachmentReferenceRegistry(DataSource dataSource, AttachmentReferenceSaveStrategy attachmentReferenceSaveStrategy, String serverIdentifier) throws MessageRegistryException {
		datasource = dataSource;
		this.attachmentReferenceSaveStrategy = attachmentReferenceSaveStrategy;
		this.serverId = serverIdentifier;
	}
	
	/* (non-Javadoc)
	 * @see kr.co.zalsatix.msi.registry.AttachmentReferenceRegistry#getRootDirectory()
	 */
	public File getRootDirectory(){
		return attachmentReferenceSaveStrategy.getRootDirectory();
	}
	
	private Connection getConnection() throws SQLException{
		// Each call yields a separate connection; every caller closes it in a finally block.
		return datasource.getConnection();
	}
	
	/**
	 * Reads every row with no WHERE clause, so rows written under any server id are returned; an
	 * empty table gives an empty list, not null.
	 */
	public Collection<AttachmentReference> getAttachmentReferences() throws MessageRegistryException {
		Connection conn = null;
		try{
			conn = getConnection();
		}catch(SQLException sqle){
			throw new MessageRegistryException("Could not create a connection from datasource", sqle);
		}
		
		List<AttachmentReference> attachmentReferences = new ArrayList<AttachmentReference>();
		
		String query = serverId == null ? SELECT : SELECT_WITH_SERVER_ID;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			try{
				ps = conn.prepareStatement(query);
			}catch(SQLException sqle){
				throw new MessageRegistryException("Could not create a prepared statement from connection: query = " + query, sqle);
			}
			
			try{
				logger.trace("Execute Query: " + query);
				rs = ps.executeQuery();
			}catch(SQLException sqle){
				throw new MessageRegistryException("Query processing failure: query = " + query, sqle);
			}
			
			// rs.next() sits in its own try so a cursor failure is reported apart from a failed
			// column read.
			boolean next = false;
			while(true){
				next = false;
				try{
					next = rs.next();
				}catch(SQLException sqle){
					throw new MessageRegistryException("ResultSet next processing failure", sqle);
				}
				if(!next) break;
				
				AttachmentReference reference = new AttachmentReference();
				
				try{
					reference.setAttachmentId(rs.getString(ATTH_ID));
				}catch(SQLException sqle){
					throw new MessageRegistryException("Could not get a " + ATTH_ID + " from ResultSet", sqle);
				}
				
				try{
					reference.setName(rs.getString(NAME));
				}catch(SQLException sqle){
					throw new MessageRegistryException("Could not get a " + NAME + " from ResultSet", sqle);
				}
				
				try{
					reference.setChecksum(rs.getString(CHECKSUM));
				}catch(SQLException sqle){
					throw new MessageRegistryException("Could not get a " + CHECKSUM + " from ResultSet", sqle);
				}
				
				try{
					// JDBC Timestamp values are turned into epoch milliseconds to match the long
					// fields of the reference.
					reference.setLastModified(rs.getTimestamp(LAST_MODIFIED).getTime());
				}catch(SQLException sqle){
					throw new MessageRegistryException("Could not get a " + LAST_MODIFIED + " from ResultSet", sqle);
				}
				
				try{
					reference.setCreatedOn(rs.getTimestamp(CREATED_ON).getTime());
				}catch(SQLException sqle){
					throw new MessageRegistryException("Could not get a " + CREATED_ON + " from ResultSet", sqle);
				}

				try{
					reference.setReference(rs.getString(REFERENCE));
				}catch(SQLException sqle){
					throw new MessageRegistryException("Could not get a " + REFERENCE + " from ResultSet", sqle);
				}

				try{
					reference.setUserId(rs.getString(USER_ID));
				}catch(SQLException sqle){
					throw new MessageRegistryException("Could not get a " + USER_ID + " from ResultSet", sqle);
				}
				
				// Reading SERVER_ID is only valid when the query was SELECT_WITH_SERVER_ID; the
				// plain SELECT has no such column.
				if(serverId != null){
					try{
						reference.setServerId(rs.getString(SERVER_ID));
					}catch(SQLException sqle){
						throw new MessageRegistryException("Could not get a " + SERVER_ID + " from ResultSet", sqle);
					}
				}
				
				attachmentReferences.add(reference);
			}
		}finally{
			// Resources are closed in reverse order of opening; close failures are only logged so
			// they neither replace an exception already thrown nor discard the collected list.
			if(rs != null){
				try{
					rs.close();
				}catch(SQLException sqle){
					logger.warn("ResultSet cannot be closed", sqle);
				}
			}
			if(ps != null){
				try{
					ps.close();
				}catch(SQLException sqle){
					logger.warn("PreparedStatement cannot be closed", sqle);
				}
			}
			// conn is non-null here because a failed getConnection throws before this try is
			// entered.
			try{
				conn.close();
			}catch(SQLException sqle){
				logger.warn("Connection cannot be closed", sqle);
			}
		}
		
		return attachmentReferences;
	}

	/**
	 * Looks up at most one row by a single bound value; it does not close conn, so callers can run
	 * several helpers on one connection and close it once.
	 */
	private AttachmentReference getAttachmentReference(Connection conn, String parameter, String where) throws MessageRegistryException {
		logger.trace("enter getAttachmentReference(Connection, String, String)");
		
		String query = serverId == null ? SELECT : SELECT_WITH_SERVER_ID;
		query = query + where;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			try{
				ps = conn.prepareStatement(query);
				int index = 0;
				try{
					index++;
					ps.setString(index, parameter);
					// This only rewrites the logged text; the bound value is unchanged.
					// replaceFirst treats backslashes in the replacement as escapes, so a path
					// such as C:\a\b is logged as C:/a/b.
					if(logger.isTraceEnabled()) query = query.replaceFirst("[?]", parameter.replace('\\', '/'));
				}catch(SQLException sqle){
					throw new MessageRegistryException("Invalid parameter: parameter = " + parameter, sqle);
				}
			}catch(SQLException sqle){
				throw new MessageRegistryException("Could not create a prepared statement from connection: query = " + query, sqle);
			}
			
			boolean next = false;
			try{
				logger.trace("Execute Query: " + query);
				rs = ps.executeQuery();
			}catch(SQLException sqle){
				throw new MessageRegistryException("Query processing failure: query = " + query, sqle);
			}
			
			try{
				// Only the first row is read; if the WHERE matches several rows, the rest are
				// ignored and null is returned when none match.
				next = rs.next();
			}catch(SQLException sqle){
				throw new MessageRegistryException("ResultSet next processing failure", sqle);
			}
			
			AttachmentReference reference = null;
			if(next){
				reference = new AttachmentReference();
				
				try{
					reference.setAttachmentId(rs.getString(ATTH_ID));
				}catch(SQLException sqle){
					throw new MessageRegistryException("Could not get a " + ATTH_ID + " from ResultSet", sqle);
				}
				
				try{
					reference.setName(rs.getString(NAME));
				}catch(SQLException sqle){
					throw new MessageRegistryException("Could not get a " + NAME + " from ResultSet", sqle);
				}
				
				try{
					reference.setChecksum(rs.getString(CHECKSUM));
				}catch(SQLException sqle){
					throw new MessageRegistryException("Could not get a " + CHECKSUM + " from ResultSet", sqle);
				}
				
				try{
					reference.setLastModified(rs.getTimestamp(LAST_MODIFIED).getTime());
				}catch(SQLException sqle){
					throw new MessageRegistryException("Could not get a " + LAST_MODIFIED + " from ResultSet", sqle);
				}
				
				try{
					reference.setCreatedOn(rs.getTimestamp(CREATED_ON).getTime());
				}catch(SQLException sqle){
					throw new MessageRegistryException("Could not get a " + CREATED_ON + " from ResultSet", sqle);
				}

				try{
					reference.setReference(rs.getString(REFERENCE));
				}catch(SQLException sqle){
					throw new MessageRegistryException("Could not get a " + REFERENCE + " from ResultSet", sqle);
				}

				try{
					reference.setUserId(rs.getString(USER_ID));
				}catch(SQLException sqle){
					throw new MessageRegistryException("Could not get a " + USER_ID + " from ResultSet", sqle);
				}
				
				if(serverId != null){
					try{
						reference.setServerId(rs.getString(SERVER_ID));
					}catch(SQLException sqle){
						throw new MessageRegistryException("Could not get a " + SERVER_ID + " from ResultSet", sqle);
					}
				}
			}
			// Returning inside the try still runs the finally, which closes the result set and
			// statement but leaves the connection to the caller.
			return reference;
		}finally{
			if(rs != null){
				try{
					rs.close();
				}catch(SQLException sqle){
					logger.warn("ResultSet cannot be closed", sqle);
				}
			}
			if(ps != null){
				try{
					ps.close();
				}catch(SQLException sqle){
					logger.warn("PreparedStatement cannot be closed", sqle);
				}
			}
		}
	}
	
	private AttachmentReference getAttachmentReference(Connection conn, Attachment attachment) throws MessageRegistryException {
		logger.trace("enter getAttachmentReference(Connection, Attachment)");
		
		// Attachment lookups always go by attachment id.
		return getAttachmentReference(conn, attachment.getAttachmentId(), WHERE_ID);
	}

	public AttachmentReference getAttachmentReference(Attachment attachment) throws MessageRegistryException {
		Connection conn = null;
		try{
			conn = getConnection();
		}catch(SQLException sqle){
			throw new MessageRegistryException("Could not create a connection from datasource", sqle);
		}
		try{
			return getAttachmentReference(conn, attachment);
		}finally{
			try{
				conn.close();
			}catch(SQLException sqle){
				logger.warn("Connection cannot be closed", sqle);
			}
		}
	}
	
	/**
	 * A null path returns null without opening a connection. Paths written by this class are
	 * canonical, so the value must be in the same canonical form to match.
	 */
	public AttachmentReference getAttachmentReferenceByFilePath(String reference) throws MessageRegistryException {
		if(reference == null) return null;
		Connection conn = null;
		try{
			conn = getConnection();
		}catch(SQLException sqle){
			throw new MessageRegistryException("Could not create a connection from datasource", sqle);
		}
		try{
			return getAttachmentReference(conn, reference, WHERE_REFERENCE);
		}finally{
			try{
				conn.close();
			}catch(SQLException sqle){
				logger.warn("Connection cannot be closed", sqle);
			}
		}
	}
	
	/**
	 * Inserts one row and commits it; returns whether the insert affected any row.
	 */
	private boolean insertAttachmentReference(Connection conn, AttachmentReference reference) throws MessageRegistryException {
		PreparedStatement ps = null;
		
		String query = serverId == null ? INSERT : INSERT_WITH_SERVER_ID;
		try{
			try{
				ps = conn.prepareStatement(query);
			}catch(SQLException sqle){
				throw new MessageRegistryException("Could not create a prepared statement from connection: query = " + query, sqle);
			}
			
			// index follows the column order of the INSERT: ATTH_ID=1, NAME=2, CHECKSUM=3,
			// LAST_MODIFIED=4, CREATED_ON=5, REFERENCE=6, USER_ID=7, and SERVER_ID=8 only when
			// serverId is set.
			int index = 0;
			
			String attachmentId = reference.getAttachmentId();
			try{
				index++;
				ps.setString(index, attachmentId);
				// Each bound value replaces the next '?' in the query text, so the trace log shows
				// the statement with its values filled in.
				if(logger.isTraceEnabled()) query = query.replaceFirst("[?]", attachmentId);
			}catch(SQLException sqle){
				throw new MessageRegistryException("Invalid parameter: " + ATTH_ID + " = " + attachmentId, sqle);
			}
			
			String name = reference.getName();
			try{
				index++;
				ps.setString(index, name);
				if(logger.isTraceEnabled()) query = query.replaceFirst("[?]", name);
			}catch(SQLException sqle){
				throw new MessageRegistryException("Invalid parameter: " + NAME + " = " + name, sqle);
			}
			
			String checksum = reference.getChecksum();
			try{
				index++;
				ps.setString(index, checksum);
				if(logger.isTraceEnabled()) query = query.replaceFirst("[?]", checksum);
			}catch(SQLException sqle){
				throw new MessageRegistryException("Invalid parameter: " + CHECKSUM + " = " + checksum, sqle);
			}
			
			long lastModified = reference.getLastModified();
			try{
				index++;
				ps.setTimestamp(index, new Timestamp(lastModified));
				if(logger.isTraceEnabled()) query = query.replaceFirst("[?]", new Date(lastModified).toString());
			}catch(SQLException sqle){
				throw new MessageRegistryException("Invalid parameter: " + LAST_MODIFIED + " = " + lastModified, sqle);
			}
			
			// CREATED_ON comes from the clock at insert time, not from the reference object.
			long createdOn = System.currentTimeMillis();
			try{
				index++;
				ps.setTimestamp(index, new Timestamp(createdOn));
				if(logger.isTraceEnabled()) query = query.replaceFirst("[?]", new Date(createdOn).toString());
			}catch(SQLException sqle){
				throw new MessageRegistryException("Invalid parameter: " + CREATED_ON + " = " + createdOn, sqle);
			}
			
			String ref = reference.getReference();
			try{
				if(ref != null){
					// Canonicalizing gives one stored form per file, which the by-path lookup and
					// the move rely on. getCanonicalPath can throw IOException, hence the broader
					// catch below.
					ref = new File(ref).getCanonicalPath();
				}
				index++;
				ps.setString(index, ref);
				// A null value leaves its '?' in the logged text; only non-null values are
				// substituted.
				if(ref != null && logger.isTraceEnabled()) query = query.replaceFirst("[?]", ref);
			}catch(Exception e){
				throw new MessageRegistryException("Invalid parameter: " + REFERENCE + " = " + ref, e);
			}
			
			String userId = reference.getUserId();
			try{
				index++;
				ps.setString(index, userId);
				if(userId != null && logger.isTraceEnabled()) query = query.replaceFirst("[?]", userId);
			}catch(SQLException sqle){
				throw new MessageRegistryException("Invalid parameter: " + USER_ID + " = " + userId, sqle);
			}
			
			if(serverId != null){
				try{
					index++;
					ps.setString(index, serverId);
					if(logger.isTraceEnabled()) query = query.replaceFirst("[?]", serverId);
				}catch(SQLException sqle){
					throw new MessageRegistryException("Invalid parameter: " + SERVER_ID + " = " + serverId, sqle);
				}
			}
			
			boolean ret = false;
			try{
				logger.trace("Execute Insert: " + query);
				// Any nonzero update count counts as success.
				ret = ps.executeUpdate() != 0;
			}catch(SQLException sqle){
				throw new MessageRegistryException("Query processing failure: query = " + query, sqle);
			}
			
			// Commit only runs when a row was written. JDBC's commit throws when the connection is
			// in auto-commit mode, and that would surface here as a commit failure.
			if(ret){
				try{
					conn.commit();
				}catch(SQLException sqle){
					throw new MessageRegistryException("Commit failure: query = " + query, sqle);
				}
			}
			return ret;
		}finally{
			if(ps != null){
				try{
					ps.close();
				}catch(SQLException sqle){
					logger.warn("PreparedStatement cannot be closed", sqle);
				}
			}
		}
	}

	/**
	 * Moves the file behind a stored reference to a new path and records the new canonical path;
	 * both the path lookup and the update share one connection.
	 */
	public void moveAttachmentReferencePath(String source, String destination) throws MessageRegistryException{
		if(destination == null) throw new MessageRegistryException("No target file path");
		Connection conn = null;
		try{
			conn = getConnection();
		}catch(SQLException sqle){
			throw new MessageRegistryException("Could not create a connection from datasource", sqle);
		}
		try{
			// source must equal the stored REFERENCE value exactly; no row, or a row whose file is
			// gone, ends in an exception before any file is touched.
			AttachmentReference reference = getAttachmentReference(conn, source, WHERE_REFERENCE);
			if(reference == null) throw new MessageRegistryException("No registered attachment reference : source = " + source);
			File refFile = new File(reference.getReference());
			if(!refFile.exists()) throw new MessageRegistryException("Could not find source attachment reference : reference = " + reference.getReference());
			File target = new File(destination);
			try{
				// FileUtils.moveFile refuses an existing destination, so any file already at the
				// target is deleted first and its contents are lost.
				FileUtils.deleteQuietly(target);
				FileUtils.moveFile(refFile, target);
				// The row is only updated after the move succeeds; an IOException from the move
				// leaves the row pointing at the old path.
				reference.setReference(target.getCanonicalPath());
				// A MessageRegistryException from the update is not an IOException, so it passes
				// through the catch below unchanged.
				updateAttachmentReference(conn, reference);
			}catch(IOException ioe){
				throw new MessageRegistryException("Could not move attachment reference : reference = " + reference.getReference() + ", destination = " + target);
			}
		}finally{
			try{
				conn.close();
			}catch(SQLException sqle){
				logger.warn("Connection cannot be closed", sqle);
			}
		}
	}
	
	/**
	 * Rewrites every column but CREATED_ON, which keeps the time stamped at insert; commits and
	 * returns whether a row matched.
	 */
	private boolean updateAttachmentReference(Connection conn, AttachmentReference reference) throws MessageRegistryException {
		PreparedStatement ps = null;
		
		String query = serverId == null ? UPDATE : UPDATE_WITH_SERVER_ID;
		try{
			try{
				ps = conn.prepareStatement(query);
			}catch(SQLException sqle){
				throw new MessageRegistryException("Could not create a prepared statement from connection: query = " + query, sqle);
			}
			// index follows the SET list: NAME=1, CHECKSUM=2, LAST_MODIFIED=3, REFERENCE=4,
			// USER_ID=5, then SERVER_ID=6 when serverId is set.
			int index = 0;
			
			String name = reference.getName();
			try{
				index++;
				ps.setString(index, name);
				if(logger.isTraceEnabled()) query = query.replaceFirst("[?]", name);
			}catch(SQLException sqle){
				throw new MessageRegistryException("Invalid parameter: " + NAME + " = " + name, sqle);
			}
			
			String checksum = reference.getChecksum();
			try{
				index++;
				ps.setString(index, checksum);
				if(logger.isTraceEnabled()) query = query.replaceFirst("[?]", checksum);
			}catch(SQLException sqle){
				throw new MessageRegistryException("Invalid parameter: " + CHECKSUM + " = " + checksum, sqle);
			}
			
			long lastModified = reference.getLastModified();
			try{
				index++;
				ps.setTimestamp(index, new Timestamp(lastModified));
				if(logger.isTraceEnabled()) query = query.replaceFirst("[?]", new Date(lastModified).toString());
			}catch(SQLException sqle){
				throw new MessageRegistryException("Invalid parameter: " + LAST_MODIFIED + " = " + lastModified, sqle);
			}
			
			String ref = reference.getReference();
			try{
				index++;
				ps.setString(index, ref);
				if(ref != null && logger.isTraceEnabled()) query = query.replaceFirst("[?]", ref);
			}catch(SQLException sqle){
				throw new MessageRegistryException("Invalid parameter: " + REFERENCE + " = " + ref, sqle);
			}
			
			String userId = reference.getUserId();
			try{
				index++;
				ps.setString(index, userId);
				if(userId != null && logger.isTraceEnabled()) query = query.replaceFirst("[?]", userId);
			}catch(SQLException sqle){
				throw new MessageRegistryException("Invalid parameter: " + USER_ID + " = " + userId, sqle);
			}
			
			if(serverId != null){
				try{
					index++;
					ps.setString(index, serverId);
					if(logger.isTraceEnabled()) query = query.replaceFirst("[?]", serverId);
				}catch(SQLException sqle){
					throw new MessageRegistryException("Invalid parameter: " + SERVER_ID + " = " + serverId, sqle);
				}
			}
			
			// Bound last to fill the WHERE placeholder: index 6 without a server id, 7 with one.
			String attachmentId = reference.getAttachmentId();
			try{
				index++;
				ps.setString(index, attachmentId);
				if(logger.isTraceEnabled()) query = query.replaceFirst("[?]", attachmentId);
			}catch(SQLException sqle){
				throw new MessageRegistryException("Invalid parameter: " + ATTH_ID + " = " + attachmentId, sqle);
			}
			
			boolean ret = false;
			try{
				logger.trace("Execute Update: " + query);
				ret = ps.executeUpdate() != 0;
			}catch(SQLException sqle){
				throw new MessageRegistryException("Query processing failure: query = " + query, sqle);
			}
			
			if(ret){
				try{
					conn.commit();
				}catch(SQLException sqle){
					throw new MessageRegistryException("Commit failure: query = " + query, sqle);
				}
			}
			return ret;
		}finally{
			if(ps != null){
				try{
					ps.close();
				}catch(SQLException sqle){
					logger.warn("PreparedStatement cannot be closed", sqle);
				}
			}
		}
	}
	
	/**
	 * Returns the stored reference for the attachment id, creating a row and a new file for it
	 * when none exists yet.
	 */
	public AttachmentReference putAttachmentReference(Attachment attachment) throws MessageRegistryException {
		logger.trace("enter putAttachmentReference(Attachment)");
		
		Connection conn = null;
		try{
			conn = getConnection();
		}catch(SQLException sqle){
			throw new MessageRegistryException("Could not create a connection from datasource", sqle);
		}
		try{
			AttachmentReference reference = getAttachmentReference(conn, attachment);
			if(reference == null){
				reference = new AttachmentReference();
				try{
					reference.setAttachmentId(attachment.getAttachmentId());
					reference.setName(attachment.getName());
					reference.setChecksum(attachment.getChecksum());
					reference.setLastModified(attachment.lastModified());
					// The user id is read from the attachment header named "userId".
					reference.setUserId(attachment.getHeader("userId", String.class));
					reference.setServerId(serverId);
					// The new file is made before the insert, so the row always names a file that
					// the strategy created.
					File referenceFile = attachmentReferenceSaveStrategy.createNewFile();
					reference.setReference(referenceFile.getCanonicalPath());
				}catch(IOException ioe){
					throw new MessageRegistryException("Could not create new file", ioe);
				}
				
				// If the insert fails, the row is read again; a row for the same id that now
				// exists, for example written by another caller between the lookup and the insert,
				// is returned instead. Only when there is still no row is the original failure
				// rethrown.
				try{
					insertAttachmentReference(conn, reference);
				}catch(MessageRegistryException mre){
					// 이미 등록된 상황을 다시 시도적으로 점검
					reference = getAttachmentReference(conn, attachment);
					if(reference == null){
						throw mre;
					}
				}
			}else{
				// An existing row is returned as stored; its fields are not refreshed from the
				// attachment.
				logger.debug("Found " + reference + " from " + attachment);
			}
			return reference;
		}finally{
			try{
				conn.close();
			}catch(SQLException sqle){
				logger.warn("Connection cannot be closed", sqle);
			}
		}
	}
	
	/**
	 * Deletes the row by attachment id and, once that deletion is committed, the file at its
	 * stored path.
	 */
	private boolean removeAttachmentReference(Connection conn, AttachmentReference reference) throws MessageRegistryException {
		PreparedStatement ps = null;

		String query = DELETE;
		try{
			try{
				ps = conn.prepareStatement(query);
			}catch(SQLException sqle){
				throw new MessageRegistryException("Could not create a prepared statement from connection: query = " + query, sqle);
			}
			int index = 0;
			
			String attachmentId = reference.getAttachmentId();
			try{
				index++;
				ps.setString(index, attachmentId);
				if(logger.isTraceEnabled()) query = query.replaceFirst("[?]", attachmentId);
			}catch(SQLException sqle){
				throw new MessageRegistryException("Invalid parameter: " + ATTH_ID + " = " + attachmentId, sqle);
			}
			
			boolean ret = false;
			try{
				logger.trace("Execute Delete: " + query);
				ret = ps.executeUpdate() != 0;
			}catch(SQLException sqle){
				throw new MessageRegistryException("Query processing failure: query = " + query, sqle);
			}
			
			// The file is only removed after a committed deletion of at least one row.
			// deleteQuietly returns false instead of throwing, so a missing file is passed over.
			if(ret){
				try{
					conn.commit();
					String referenceStr = reference.getReference();
					if(referenceStr != null){
						File ref = new File(referenceStr);
						if(FileUtils.deleteQuietly(ref)){
							logger.debug(ref + " is removed");
						}
					}
				}catch(SQLException sqle){
					throw new MessageRegistryException("Commit failure: query = " + query, sqle);
				}
			}
			return ret;
		}finally{
			if(ps != null){
				try{
					ps.close();
				}catch(SQLException sqle){
					logger.warn("PreparedStatement cannot be closed", sqle);
				}
			}
		}
	}

	/**
	 * Reads the row first so the caller gets its data, including the file path, after removal;
	 * when no row matches, nothing is deleted and null is returned.
	 */
	public AttachmentReference removeAttachmentReference(String id) throws MessageRegistryException {
		Connection conn = null;
		try{
			conn = getConnection();
		}catch(SQLException sqle){
			throw new MessageRegistryException("Could not create a connection from datasource", sqle);
		}
		try{
			AttachmentReference reference = getAttachmentReference(conn, id, WHERE_ID);
			if(reference != null){
				removeAttachmentReference(conn, reference);
			}
			return reference;
		}finally{
			try{
				conn.close();
			}catch(SQLException sqle){
				logger.warn("Connection cannot be closed", sqle);
			}
		}
	}

	/**
	 * Same as removal by id, keyed by the attachment's id; the returned reference is the state
	 * read before deletion.
	 */
	public AttachmentReference removeAttachmentReference(Attachment attachment) throws MessageRegistryException {
		Connection conn = null;
		try{
			conn = getConnection();
		}catch(SQLException sqle){
			throw new MessageRegistryException("Could not create a connection from datasource", sqle);
		}
		try{
			AttachmentReference reference = getAttachmentReference(conn, attachment);
			if(reference != null){
				removeAttachmentReference(conn, reference);
			}
			return reference;
		}finally{
			try{
				conn.close();
			}catch(SQLException sqle){
				logger.warn("Connection cannot be closed", sqle);
			}
		}
	}
}
