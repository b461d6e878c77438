-- Drops every object of the connected schema (loaded by PlSqlLoader: a statement ends at a "/" line).
-- Index types go before operators, operators before the functions they bind, tables with their constraints;
-- an object that cannot be dropped is left (the caller counts what is left in USER_OBJECTS).
begin
  for o in (select object_type, decode(object_type, 'JAVA CLASS', dbms_java.longname(object_name),
                'JAVA RESOURCE', dbms_java.longname(object_name), 'JAVA SOURCE',
                dbms_java.longname(object_name), object_name) object_name
              from user_objects
             where object_type in ('INDEXTYPE', 'OPERATOR', 'TABLE', 'VIEW', 'SYNONYM', 'SEQUENCE', 'TRIGGER',
                   'PACKAGE', 'PROCEDURE', 'FUNCTION', 'TYPE', 'LIBRARY', 'JAVA CLASS', 'JAVA RESOURCE',
                   'JAVA SOURCE')
             order by decode(object_type, 'INDEXTYPE', 1, 'OPERATOR', 2, 'TABLE', 3, 4)) loop
    begin
      if o.object_type = 'TABLE' then
        execute immediate 'drop table "' || o.object_name || '" cascade constraints purge';
      elsif o.object_type in ('INDEXTYPE', 'OPERATOR', 'TYPE') then
        execute immediate 'drop ' || o.object_type || ' "' || o.object_name || '" force';
      else
        execute immediate 'drop ' || o.object_type || ' "' || o.object_name || '"';
      end if;
    exception
      when others then
        null;
    end;
  end loop;
end;
/
purge recyclebin
/
